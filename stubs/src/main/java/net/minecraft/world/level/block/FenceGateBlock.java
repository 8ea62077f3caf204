// Stand-in for Minecraft's net.minecraft.world.level.block.FenceGateBlock.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
