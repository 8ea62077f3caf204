// Stand-in for Minecraft's net.minecraft.world.item.Items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers only air and elytra into the item registry.
 */
public class Items {

    public static final Item AIR = registerItem("air", new Item());
    public static final Item ELYTRA = registerItem("elytra", new Item());

    private static Item registerItem(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
