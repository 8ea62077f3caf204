// Stand-in for Minecraft's net.minecraft.world.item.armortrim.ArmorTrim.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

public class ArmorTrim {

    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public Holder<TrimPattern> pattern() {
        return pattern;
    }

    // Sprite ids in the armour trims atlas: pattern path, "_leggings" for the inner model, material.
    public ResourceLocation innerTexture(Holder<ArmorMaterial> armorMaterial) {
        return texture("_leggings_");
    }

    public ResourceLocation outerTexture(Holder<ArmorMaterial> armorMaterial) {
        return texture("_");
    }

    /**
     * Both callers ignore armorMaterial; Minecraft uses the trim material's override name for that
     * armour material when one exists.
     */
    private ResourceLocation texture(String infix) {
        ResourceLocation asset = pattern.value().assetId();
        return ResourceLocation.fromNamespaceAndPath(asset.getNamespace(),
                "trims/models/armor/" + asset.getPath() + infix + material.value().assetName());
    }
}
