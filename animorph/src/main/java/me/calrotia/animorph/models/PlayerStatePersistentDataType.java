/*
 * Lets a PlayerStateSync be stored in a Bukkit PersistentDataContainer as a raw byte array. Both
 * directions hand off to PlayerStateSync's own serialize and deserialize.
 */
package me.calrotia.animorph.models;

import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

public class PlayerStatePersistentDataType implements PersistentDataType<byte[], PlayerStateSync> {
    /**
     * The adapter holds no state, so callers can share this one instance.
     */
    public static final PlayerStatePersistentDataType INSTANCE = new PlayerStatePersistentDataType();

    @Override
    public @NotNull Class<byte[]> getPrimitiveType() {
        return byte[].class;
    }

    @Override
    public @NotNull Class<PlayerStateSync> getComplexType() {
        return PlayerStateSync.class;
    }

    @Override
    public byte @NotNull [] toPrimitive(@NotNull PlayerStateSync complex, @NotNull PersistentDataAdapterContext context) {
        return complex.serialize();
    }

    @Override
    public @NotNull PlayerStateSync fromPrimitive(byte @NotNull [] primitive, @NotNull PersistentDataAdapterContext context) {
        // Reading a value back only works if these bytes came from serialize.
        return PlayerStateSync.deserialize(primitive);
    }
}
