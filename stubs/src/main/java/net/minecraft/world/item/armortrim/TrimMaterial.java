// Stand-in for Minecraft's net.minecraft.world.item.armortrim.TrimMaterial.
package net.minecraft.world.item.armortrim;

public record TrimMaterial(String assetName) {
}
