// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {

    public static final Registry<Item> ITEM = new MappedRegistry<>();
}
