/*
 * Carries a player's UUID and a FirstPersonProperty from server to client; receiving it on the
 * server does nothing. On the client, handleOnClient passes both values to
 * ClientUpdateFirstPersonPropertyMessage. encode writes the UUID and then the property, and decode
 * reads them back in that order into a new instance, so the two methods must be changed together.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.messages.ClientUpdateFirstPersonPropertyMessage;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class UpdateFirstPersonPropertyMessage extends AbstractMessage<UpdateFirstPersonPropertyMessage> {

    private UUID playerId;
    private FirstPersonProperty firstPersonProperty;

    /**
     * Leaves both fields null; decode does not fill this object but returns a separate, filled
     * instance.
     */
    public UpdateFirstPersonPropertyMessage(MessageType messageType) {
        super(messageType);
    }

    /**
     * No explicit super call here, so the superclass no-argument constructor runs and no
     * MessageType is passed up.
     */
    public UpdateFirstPersonPropertyMessage(UUID playerId, FirstPersonProperty firstPersonProperty) {
        this.playerId = playerId;
        this.firstPersonProperty = firstPersonProperty;
    }

    /**
     * Empty on purpose for this direction, so a copy that reaches the server has no effect.
     */
    public void handleOnServer(ServerPlayer sender) {}

    public void handleOnClient() {
        new ClientUpdateFirstPersonPropertyMessage(playerId, firstPersonProperty).handleOnClient();
    }

    @Override
    public UpdateFirstPersonPropertyMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        UUID playerId = friendlyBuf.readUUID();
        // The class literal tells readCustomObject which type to rebuild, and the cast narrows its
        // result to FirstPersonProperty.
        FirstPersonProperty property = (FirstPersonProperty) friendlyBuf.readCustomObject(FirstPersonProperty.class);
        return new UpdateFirstPersonPropertyMessage(playerId, property);
    }

    @Override
    public void encode(ByteBuf buf, UpdateFirstPersonPropertyMessage msg) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        friendlyBuf.writeUUID(msg.playerId);
        friendlyBuf.writeCustomObject(msg.firstPersonProperty);
    }
}
