// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {

    public static int getOrDefault(ItemStack stack, int defaultColor) {
        // Stub ItemStack.get gives null, so defaultColor always returns.
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        return color != null ? FastColor.ARGB32.opaque(color.rgb()) : defaultColor;
    }
}
