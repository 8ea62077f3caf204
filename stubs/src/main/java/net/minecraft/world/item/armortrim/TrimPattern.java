// Stand-in for Minecraft's net.minecraft.world.item.armortrim.TrimPattern.
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

/**
 * Lacks template item and description.
 */
public record TrimPattern(ResourceLocation assetId, boolean decal) {
}
