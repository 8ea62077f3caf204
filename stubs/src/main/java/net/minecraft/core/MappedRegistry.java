// Stand-in for Minecraft's net.minecraft.core.MappedRegistry.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {

    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> idsByValue = new IdentityHashMap<>();

    public void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration for " + id);
        }
        byId.put(id, value);
        // A value registered twice just remaps here; the game rejects duplicate values too.
        idsByValue.put(value, id);
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        return idsByValue.get(value);
    }

    // Tags come from data packs, and this host loads none.
    @Override
    public Collection<T> getTagOrEmpty(TagKey<T> tag) {
        return List.of();
    }
}
