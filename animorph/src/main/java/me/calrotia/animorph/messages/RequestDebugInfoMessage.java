/*
 * A payload-free signal: encode writes nothing and decode reads nothing, so the message type alone
 * carries the meaning. Receipt on the client hands off to ClientRequestDebugInfoMessage, and the
 * server handler is empty.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.animorph.client.messages.ClientRequestDebugInfoMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;

import net.minecraft.server.level.ServerPlayer;

public class RequestDebugInfoMessage extends AbstractMessage<RequestDebugInfoMessage> {

    public RequestDebugInfoMessage(MessageType type) {
        super(type);
    }

    public RequestDebugInfoMessage() {

    }

    public void handleOnServer(ServerPlayer player) {
    }

    public void handleOnClient() {
        new ClientRequestDebugInfoMessage().handleOnClient();
    }


    @Override
    public RequestDebugInfoMessage decode(ByteBuf buf) {
        // No bytes are consumed here, matching the empty encode below.
        return new RequestDebugInfoMessage();
    }

    @Override
    public void encode(ByteBuf buf, RequestDebugInfoMessage value) {
    }
}
