/*
 * Carries one flag that starts or stops the client's socket connection: decode reads a single
 * boolean into a new instance, and handler calls register on the sockets manager when it is true
 * and close when it is false.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class ConnectSocketMessage extends AbstractMessage<ConnectSocketMessage> {

    protected boolean socket;

    /**
     * Passes the message type to the base class and leaves socket false; decoded instances are
     * built through the boolean constructor instead.
     */
    public ConnectSocketMessage(MessageType messageType) {
        super(messageType);
    }

    public ConnectSocketMessage(boolean socket) {
        this.socket = socket;
    }

    public void handler(ClientPlayNetworking.Context context) {
        if (socket) {
            AnimorphClient.getSocketsManager().register();
        } else {
            AnimorphClient.getSocketsManager().close();
        }
    }

    @Override
    public ConnectSocketMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();
        boolean socket = friendlyByteBuf.readBoolean();
        return new ConnectSocketMessage(socket);
    }

    @Override
    public void encode(ByteBuf buf, ConnectSocketMessage value) { }
}
