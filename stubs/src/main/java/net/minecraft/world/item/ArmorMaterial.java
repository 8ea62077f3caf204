// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only the armour layers, while Minecraft's record also carries defence, toughness, sounds
 * and repair data.
 */
public record ArmorMaterial(List<Layer> layers) {

    public static final class Layer {

        private final ResourceLocation assetName;
        private final String suffix;
        private final boolean dyeable;

        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
            this.assetName = assetName;
            this.suffix = suffix;
            this.dyeable = dyeable;
        }

        // textures/models/armor/<name>_layer_1<suffix>.png, layer 2 for the inner (leggings) model.
        public ResourceLocation texture(boolean innerModel) {
            return ResourceLocation.fromNamespaceAndPath(assetName.getNamespace(),
                    "textures/models/armor/" + assetName.getPath() + "_layer_" + (innerModel ? 2 : 1) + suffix + ".png");
        }

        public boolean dyeable() {
            return dyeable;
        }
    }
}
