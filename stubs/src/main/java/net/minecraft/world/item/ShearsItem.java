// Stand-in for Minecraft's net.minecraft.world.item.ShearsItem.
package net.minecraft.world.item;

public class ShearsItem extends Item {
}
