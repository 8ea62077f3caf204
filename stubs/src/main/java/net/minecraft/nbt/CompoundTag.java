// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag {

    private final Map<String, Object> tags = new HashMap<>();

    /**
     * Stored as-is, not four ints.
     */
    public void putUUID(String key, UUID value) {
        tags.put(key, value);
    }
}
