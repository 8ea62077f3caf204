// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
}
