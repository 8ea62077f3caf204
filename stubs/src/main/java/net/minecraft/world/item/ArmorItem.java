// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

/**
 * Keeps only the material, no armour type.
 */
public class ArmorItem extends Item {

    private final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material) {
        this.material = material;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }
}
