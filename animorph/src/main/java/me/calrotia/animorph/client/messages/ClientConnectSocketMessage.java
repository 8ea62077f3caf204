/*
 * Carries a single boolean from the server that starts the client's local sync server when true
 * and stops it when false, through SocketsManager.register and close.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

/**
 * Message sent to enable or disable client-side socket management.
 */
public class ClientConnectSocketMessage extends AbstractMessage<ClientConnectSocketMessage> {
    protected boolean socket;

    public ClientConnectSocketMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientConnectSocketMessage(boolean socket) {
        this.socket = socket;
    }

    public void handleOnClient() {
        if (this.socket) {
            AnimorphClient.getSocketsManager().register();
        } else {
            AnimorphClient.getSocketsManager().close();
        }
    }

    @Override
    public ClientConnectSocketMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();

        // The boolean is the entire payload, and decode returns a new instance holding it rather
        // than filling this one.
        boolean socket = friendlyByteBuf.readBoolean();

        return new ClientConnectSocketMessage(socket);
    }

    @Override
    public void encode(ByteBuf buf, ClientConnectSocketMessage value) {
    }
}
