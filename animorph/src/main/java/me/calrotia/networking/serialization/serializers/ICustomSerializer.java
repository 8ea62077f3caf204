/*
 * Pairs writing a value of type T to a FriendlyByteBuf with reading one back.
 */
package me.calrotia.networking.serialization.serializers;

import me.calrotia.networking.serialization.FriendlyByteBuf;

public interface ICustomSerializer<T> {

    void write(FriendlyByteBuf buf, T obj);

    T read(FriendlyByteBuf buf);

}
