/*
 * Applies a first-person property sent for a player. decode reads the player UUID and then a
 * FirstPersonProperty object. handler sets that property on the matching IPlayerMorph in the
 * receiving player's world and then fires a ClientFirstPersonPropertyUpdateEvent carrying the same
 * UUID and property.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientFirstPersonPropertyUpdateEvent;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;

public class UpdateFirstPersonPropertyMessage extends AbstractMessage<UpdateFirstPersonPropertyMessage> {

    private UUID playerId;
    private FirstPersonProperty firstPersonProperty;

    public UpdateFirstPersonPropertyMessage(MessageType messageType) {
        super(messageType);
    }

    public UpdateFirstPersonPropertyMessage(UUID playerId, FirstPersonProperty firstPersonProperty) {
        this.playerId = playerId;
        this.firstPersonProperty = firstPersonProperty;
    }

    public void handler(ClientPlayNetworking.Context context) {
        class_1657 player = context.player();
        class_1657 otherPlayer = player.method_37908().method_18470(this.playerId);
        // If the UUID resolves to no IPlayerMorph in this world, the property is stored nowhere,
        // yet the event below still fires.
        if (otherPlayer instanceof IPlayerMorph playerMorph) {
            playerMorph.animorph$setFirstPersonProperty(this.firstPersonProperty);
        }

        // Fired after the property is set, so any listener that reads it back from the player sees
        // the new value.
        ClientMorphAPI.getEventBus().fire(new ClientFirstPersonPropertyUpdateEvent(this.playerId, this.firstPersonProperty));
    }

    @Override
    public UpdateFirstPersonPropertyMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        UUID playerId = friendlyByteBuf.readUUID();
        FirstPersonProperty firstPersonProperty = friendlyByteBuf.readCustomObject(FirstPersonProperty.class);
        return new UpdateFirstPersonPropertyMessage(playerId, firstPersonProperty);
    }

    @Override
    public void encode(ByteBuf buf, UpdateFirstPersonPropertyMessage value) {

    }
}
