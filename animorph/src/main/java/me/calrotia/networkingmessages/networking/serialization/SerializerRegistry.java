package me.calrotia.networkingmessages.networking.serialization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.calrotia.networkingmessages.networking.exceptions.CustomSerializerException;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

/**
 * Serializers for the custom objects written by FriendlyByteBuf, by exact class. Registering a
 * class again replaces its serializer, so the registration may run on both sides in one process.
 */
public enum SerializerRegistry {
    INSTANCE;

    private final Map<Class<?>, ICustomSerializer<?>> serializers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> type, ICustomSerializer<T> serializer) {
        serializers.put(type, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> ICustomSerializer<T> get(Class<T> type) {
        ICustomSerializer<T> serializer = (ICustomSerializer<T>) serializers.get(type);
        if (serializer == null) {
            throw new CustomSerializerException("No serializer registered for " + type.getName());
        }
        return serializer;
    }
}
