/*
 * Defines how values of one type are written into and read back from a FriendlyByteBuf.
 */
package me.calrotia.networkingmessages.networking.serialization.serializers;

import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

/**
 * Interface for a custom serializer (ByteBuf)
 */
public interface ICustomSerializer<T> {
    void write(FriendlyByteBuf buffer, T object);
    /**
     * Reads the value back from the buffer.
     */
    T read(FriendlyByteBuf buffer);
}
