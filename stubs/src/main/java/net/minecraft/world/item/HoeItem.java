// Stand-in for Minecraft's net.minecraft.world.item.HoeItem.
package net.minecraft.world.item;

public class HoeItem extends DiggerItem {
}
