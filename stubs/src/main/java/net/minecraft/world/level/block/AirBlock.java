// Stand-in for Minecraft's net.minecraft.world.level.block.AirBlock.
package net.minecraft.world.level.block;

public class AirBlock extends Block {
}
