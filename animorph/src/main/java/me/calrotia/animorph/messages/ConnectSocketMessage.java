/*
 * Carries one boolean between sides; encode and decode each wrap the buffer and disable
 * compression before touching it, so both ends keep the same setting. On the client the flag goes
 * to ClientConnectSocketMessage, which does the handling, and the server handler does nothing.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.animorph.client.messages.ClientConnectSocketMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class ConnectSocketMessage extends AbstractMessage<ConnectSocketMessage> {

    /**
     * This flag is the only value written on the wire.
     */
    protected boolean socket;

    public ConnectSocketMessage(MessageType type) {
        super(type);
    }

    /**
     * The requestSync argument becomes the socket flag that encode writes.
     */
    public ConnectSocketMessage(boolean requestSync) {
        this.socket = requestSync;
    }

    public void handleOnServer(ServerPlayer sender) {

    }

    public void handleOnClient() {
        new ClientConnectSocketMessage(socket).handleOnClient();
    }

    @Override
    public ConnectSocketMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();

        // Decoding builds a fresh instance from the one boolean read instead of filling this one.
        return new ConnectSocketMessage(friendlyByteBuf.readBoolean());
    }

    @Override
    public void encode(ByteBuf buf, ConnectSocketMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();

        friendlyByteBuf.writeBoolean(value.socket);
    }

}
