package me.calrotia.networkingmessages.networking.models;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.interfaces.IModMessage;

import net.minecraft.server.level.ServerPlayer;

/**
 * Base of every message. The instance registered for a type is its prototype: it encodes
 * outgoing messages and decodes incoming ones into new instances, whose handler then runs on
 * the receiving side.
 */
public abstract class AbstractMessage<T extends AbstractMessage<T>> implements IModMessage<T> {
    private MessageType messageType;

    protected AbstractMessage() {
    }

    protected AbstractMessage(MessageType messageType) {
        this.messageType = messageType;
    }

    @Override
    public MessageType getMessageType() {
        return messageType;
    }

    public abstract T decode(ByteBuf buf);

    public abstract void encode(ByteBuf buf, T value);

    @Override
    public byte[] sendMessage(T message) {
        ByteBuf buf = Unpooled.buffer();
        encode(buf, message);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    public void handleOnServer(ServerPlayer sender) {
    }

    public void handleOnClient() {
    }
}
