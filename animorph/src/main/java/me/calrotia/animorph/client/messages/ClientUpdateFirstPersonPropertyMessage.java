/*
 * Applies a first-person property sent by the server and announces it on the client event bus.
 * decode reads the player UUID, then a FirstPersonProperty. handleOnClient stores the property and
 * rebuilds the first-person arm only when the UUID resolves to the local player. The
 * ClientFirstPersonPropertyUpdateEvent fires for any UUID.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientFirstPersonPropertyUpdateEvent;
import me.calrotia.animorph.client.interfaces.HeldItemRendererAccessor;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.layers.PlayerArmImpl;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class ClientUpdateFirstPersonPropertyMessage extends AbstractMessage<ClientUpdateFirstPersonPropertyMessage> {
    private UUID playerId;
    private FirstPersonProperty firstPersonProperty;

    public ClientUpdateFirstPersonPropertyMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientUpdateFirstPersonPropertyMessage(UUID playerId, FirstPersonProperty firstPersonProperty) {
        this.playerId = playerId;
        this.firstPersonProperty = firstPersonProperty;
    }

    public void handleOnClient() {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        Player otherPlayer = player.level().getPlayerByUUID(playerId);

        // Only the local player's morph stores the property; ids of other players skip both
        // blocks.
        if (otherPlayer != null && otherPlayer.isLocalPlayer() && otherPlayer instanceof IPlayerMorph playerMorph) {
            playerMorph.animorph$setFirstPersonProperty(firstPersonProperty);
        }

        // Runs after the property is stored and repeats the arm reset that
        // ClientResetArmModelMessage performs.
        if (otherPlayer != null && otherPlayer.isLocalPlayer() && minecraft.getEntityRenderDispatcher().getItemInHandRenderer() instanceof HeldItemRendererAccessor heldItemRendererAccessor) {
            heldItemRendererAccessor.animorph$getPlayerArmRenderer().getModel().reloadAnimations();
            ((PlayerArmImpl)heldItemRendererAccessor.animorph$getPlayerArmRenderer().getAnimatable()).resetCache();
        }

        // Fired even when the UUID matched no player, so listeners see every update, including
        // those for remote players.
        ClientMorphAPI.getEventBus().fire(new ClientFirstPersonPropertyUpdateEvent(playerId, firstPersonProperty));
    }

    @Override
    public ClientUpdateFirstPersonPropertyMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        UUID id = friendlyByteBuf.readUUID();
        FirstPersonProperty property = friendlyByteBuf.readCustomObject(FirstPersonProperty.class);

        return new ClientUpdateFirstPersonPropertyMessage(id, property);
    }

    @Override
    public void encode(ByteBuf buf, ClientUpdateFirstPersonPropertyMessage value) {
    }
}
