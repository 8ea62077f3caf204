/*
 * Applies a hitbox set sent by the server to the player with the decoded UUID and announces it on
 * the client event bus. decode reads the UUID, then a Hitboxes object. handleOnClient resolves the
 * player in the local level, falling back to the local player itself when the UUID is its own. It
 * sets the hitboxes if that player is an IPlayerMorph and fires ClientHitboxUpdateEvent either
 * way.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientHitboxUpdateEvent;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class ClientUpdateHitboxesMessage extends AbstractMessage<ClientUpdateHitboxesMessage> {

    private UUID playerId;
    private Hitboxes hitboxes;

    public ClientUpdateHitboxesMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientUpdateHitboxesMessage(UUID playerId, Hitboxes hitboxes) {
        this.playerId = playerId;
        this.hitboxes = hitboxes;
    }

    public void handleOnClient() {
        Player player = Minecraft.getInstance().player;
        Player otherPlayer = player.level().getPlayerByUUID(playerId);

        // Fall back to the local player when it is not yet listed in the level
        if (otherPlayer == null && playerId.equals(player.getUUID())) {
            otherPlayer = player;
        }

        // A null player fails instanceof, so an unresolved id only skips the update.
        if (otherPlayer instanceof IPlayerMorph playerMorph) {
            playerMorph.animorph$setHitboxes(hitboxes);
        }

        // Fired whether or not a player was updated.
        ClientMorphAPI.getEventBus().fire(new ClientHitboxUpdateEvent(playerId, hitboxes));
    }

    @Override
    public ClientUpdateHitboxesMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        UUID id = friendlyByteBuf.readUUID();
        Hitboxes hb = friendlyByteBuf.readCustomObject(Hitboxes.class);

        return new ClientUpdateHitboxesMessage(id, hb);
    }

    @Override
    public void encode(ByteBuf buf, ClientUpdateHitboxesMessage value) {
    }

}
