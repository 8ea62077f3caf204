/*
 * Two maps are kept in step. Encoding goes from the message's class to its type and then to that
 * type's prototype, and decoding goes from the type to the prototype. Registration must come
 * before any encode or decode of that type.
 */
package me.calrotia.networkingmessages.networking.common;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.networkingmessages.networking.exceptions.MessageNullException;
import me.calrotia.networkingmessages.networking.exceptions.RegistryMessageException;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.Deflate;

/**
 * Binds each message type to the prototype that encodes and decodes its messages. Outgoing
 * messages are matched to their type by class. A payload starts with one byte that says whether
 * the rest is deflated, so the receiver reads it whatever its own compression setting.
 */
public class MessagesManager<M extends AbstractMessage<?>> {
    private final Map<MessageType, M> prototypes = new HashMap<>();
    private final Map<Class<?>, MessageType> typesByClass = new HashMap<>();
    private boolean compressionEnabled;

    public void registerMessage(MessageType type, M prototype) {
        if (prototype == null) {
            throw new MessageNullException("Message prototype for " + type.getChannel() + " is null");
        }
        // Refusing either duplicate keeps the maps one to one; otherwise a second prototype of the
        // same class would leave the class lookup pointing at only one of the types.
        if (prototypes.containsKey(type) || typesByClass.containsKey(prototype.getClass())) {
            throw new RegistryMessageException("Message " + prototype.getClass().getName() + " or type " + type.getChannel() + " is already registered");
        }
        prototypes.put(type, prototype);
        typesByClass.put(prototype.getClass(), type);
    }

    public MessageType getMessageType(M message) {
        if (message == null) {
            throw new MessageNullException("Message is null");
        }
        // The lookup uses the exact runtime class, so a subclass of a registered message is not
        // found.
        MessageType type = typesByClass.get(message.getClass());
        if (type == null) {
            throw new RegistryMessageException("Message " + message.getClass().getName() + " is not registered");
        }
        return type;
    }

    public M getMessage(MessageType type) {
        M prototype = prototypes.get(type);
        if (prototype == null) {
            throw new RegistryMessageException("No message is registered for " + type.getChannel());
        }
        return prototype;
    }

    public Map<MessageType, M> getMessages() {
        // Returns the live map, not a copy; ClientAPI tests it for emptiness to decide whether to
        // borrow the ServerAPI's manager.
        return prototypes;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public byte[] encode(M message) {
        byte[] data = ((AbstractMessage) getMessage(getMessageType(message))).sendMessage(message);
        // For example, a 10-byte body sent uncompressed becomes 11 bytes starting with 0.
        if (!compressionEnabled) {
            return prefix((byte) 0, data);
        }
        return prefix((byte) 1, Deflate.deflate(data));
    }

    @SuppressWarnings("unchecked")
    public M decode(MessageType type, byte[] payload) {
        // The payload must hold at least the flag byte; an empty one makes this length negative,
        // and the allocation throws.
        byte[] data = new byte[payload.length - 1];
        System.arraycopy(payload, 1, data, 0, data.length);
        // Any flag other than 1 is read as uncompressed.
        if (payload[0] == 1) {
            data = Deflate.inflate(data);
        }
        ByteBuf buf = Unpooled.wrappedBuffer(data);
        return (M) getMessage(type).decode(buf);
    }

    private static byte[] prefix(byte flag, byte[] data) {
        byte[] out = new byte[data.length + 1];
        out[0] = flag;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }
}
