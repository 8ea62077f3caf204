// Stand-in for Minecraft's net.minecraft.tags.ItemTags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Defines only the dyeable tag.
 */
public final class ItemTags {

    public static final TagKey<Item> DYEABLE = new TagKey<>(ResourceLocation.withDefaultNamespace("dyeable"));
}
