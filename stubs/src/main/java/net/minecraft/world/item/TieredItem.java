// Stand-in for Minecraft's net.minecraft.world.item.TieredItem.
package net.minecraft.world.item;

public class TieredItem extends Item {
}
