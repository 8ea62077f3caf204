/*
 * Sends a player's UUID and a model id string to clients, where handleOnClient forwards both to
 * ClientUpdateModelMessage; the server handler does nothing. encode writes the UUID and then the
 * id as a UTF string, and decode reads them back in the same order. No compression call is made
 * here, unlike the layer and placeholder messages.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.messages.ClientUpdateModelMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class UpdateModelMessage extends AbstractMessage<UpdateModelMessage> {

    private UUID playerId;
    private String modelId;

    public UpdateModelMessage(MessageType messageType) {
        super(messageType);
    }

    /**
     * Sending constructor; the MessageType one leaves both fields null and only serves decoding.
     */
    public UpdateModelMessage(UUID playerId, String modelId) {
        this.playerId = playerId;
        this.modelId = modelId;
    }

    public void handleOnServer(ServerPlayer sender) {}

    public void handleOnClient() {
        new ClientUpdateModelMessage(playerId, modelId).handleOnClient();
    }

    @Override
    public UpdateModelMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        UUID playerId = friendlyBuf.readUUID();
        // Read after the UUID because encode writes the UUID first.
        String modelId = friendlyBuf.readUtf();
        return new UpdateModelMessage(playerId, modelId);
    }

    @Override
    public void encode(ByteBuf buf, UpdateModelMessage msg) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        friendlyBuf.writeUUID(msg.playerId);
        friendlyBuf.writeUtf(msg.modelId);
    }
}
