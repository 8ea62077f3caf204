// Stand-in for Minecraft's net.minecraft.core.Registry.
package net.minecraft.core;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public interface Registry<T> {

    @Nullable
    ResourceLocation getKey(T value);

    Collection<T> getTagOrEmpty(TagKey<T> tag);

    /**
     * Needs a MappedRegistry; Minecraft's accepts any WritableRegistry.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
