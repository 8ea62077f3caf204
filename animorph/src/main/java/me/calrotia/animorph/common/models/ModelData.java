/*
 * Holds one loaded model as an immutable record: geometry, slim geometry and animation text, the
 * base texture path and bytes, model and texture layers, equipment, the ModelProperty and a
 * content hash. Instances come from ModelDataBuilder, whose build step computes contentHash once
 * from the builder's fields. withModelProperty later replaces only the property and carries that
 * hash over unchanged. Layer lookups scan the two layer arrays by id, and debugFieldHashes splits
 * the content into per-field hashes so two instances can be compared field by field.
 */
package me.calrotia.animorph.common.models;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.api.IModelData;
import me.calrotia.animorph.api.LayerType;

/**
 * Main representation of the loaded model data.
 * Contains all resources like texture and geometry Data as well als {@link ModelProperty}.
 */
public record ModelData(
        String modelId,
        String displayName,
        String modelContent,
        String slimModelContent,
        String animationContent,
        String texturePath,
        byte[] texture,
        String textureAnimation,
        ModelLayer[] modelLayers,
        TextureLayer[] textureLayers,
        Equipment equipment,
        ModelProperty modelProperty,
        long contentHash
) implements IModelData {

    /**
     * Each field gets one entry in a LinkedHashMap, so keys come out in the order they are put
     * here. Each 32-bit hash is widened to long. Arrays use Arrays.hashCode, which combines the
     * element hashes and gives 0 for a null array. displayName and contentHash are left out, and
     * equipment and property are expanded into dotted sub-keys by the two helpers below.
     */
    public Map<String, Long> debugFieldHashes() {
        Map<String, Long> h = new LinkedHashMap<>();
        h.put("modelId", (long) Objects.hashCode(modelId));
        h.put("modelContent", (long) Objects.hashCode(modelContent));
        h.put("slimModelContent", (long) Objects.hashCode(slimModelContent));
        h.put("animationContent", (long) Objects.hashCode(animationContent));
        h.put("texturePath", (long) Objects.hashCode(texturePath));
        h.put("texture", (long) Arrays.hashCode(texture));
        h.put("textureAnimation", (long) Objects.hashCode(textureAnimation));
        h.put("modelLayers", (long) Arrays.hashCode(modelLayers));
        h.put("textureLayers", (long) Arrays.hashCode(textureLayers));
        putEquipmentHashes(h);
        putModelPropertyHashes(h);
        return h;
    }

    private void putEquipmentHashes(Map<String, Long> h) {
        // A null equipment yields a single equipment key with value 0 instead of the seven
        // sub-keys, so maps built from null and non-null equipment differ in their key sets, not
        // only in their values.
        if (equipment == null) { h.put("equipment", 0L); return; }
        h.put("equipment.head", (long) Objects.hashCode(equipment.head()));
        h.put("equipment.chest", (long) Objects.hashCode(equipment.chest()));
        h.put("equipment.legs", (long) Objects.hashCode(equipment.legs()));
        h.put("equipment.feet", (long) Objects.hashCode(equipment.feet()));
        h.put("equipment.cape", (long) Objects.hashCode(equipment.cape()));
        h.put("equipment.elytra", (long) Objects.hashCode(equipment.elytra()));
        h.put("equipment.itemEquipment", (long) equipment.itemEquipmentHash());
    }

    private void putModelPropertyHashes(Map<String, Long> h) {
        // As with equipment, a null property collapses to one modelProperty key with value 0.
        if (modelProperty == null) { h.put("modelProperty", 0L); return; }
        h.put("modelProperty.firstPersonProperty", (long) Objects.hashCode(modelProperty.getFirstPersonProperty()));
        h.put("modelProperty.animationControllers", (long) Objects.hashCode(modelProperty.getAnimationControllers()));
        h.put("modelProperty.fpAnimationControllers", (long) Objects.hashCode(modelProperty.getFpAnimationControllers()));
        // Each layer entry contributes its key hash XOR the hash of the enum constant's name, and
        // the entries are added together. Addition is order-independent, so equal maps give equal
        // sums whatever their iteration order. The sum is kept in long, so unlike
        // ModelProperty.hashCode it does not wrap at 32 bits.
        long layerSum = 0;
        for (Map.Entry<String, LayerType> e : modelProperty.getLayers().entrySet()) {
            layerSum += (long) (e.getKey().hashCode() ^ e.getValue().name().hashCode());
        }
        h.put("modelProperty.layers", layerSum);
        h.put("modelProperty.isLayer", modelProperty.isLayer() ? 1L : 0L);
        h.put("modelProperty.hitboxes", (long) Objects.hashCode(modelProperty.getHitboxes()));
        h.put("modelProperty.renderType", (long) Objects.hashCode(modelProperty.getRenderType()));
        h.put("modelProperty.textPlaceholders", (long) Objects.hashCode(modelProperty.getTextPlaceholders()));
        h.put("modelProperty.hideNametag", modelProperty.isHideNametag() ? 1L : 0L);
        h.put("modelProperty.ragdollBoneWeights", (long) Objects.hashCode(modelProperty.getRagdollBoneWeights()));
    }

    /**
     * Texture layers are searched first, so an id present in both arrays resolves to the texture
     * layer; null is returned when neither array has it.
     */
    @Override
    public ILayer getLayer(String id) {
        TextureLayer texture = getTextureLayer(id);
        if (texture != null) {
            return texture;
        }
        return getModelLayer(id);
    }

    /**
     * Returns the first layer whose id equals the argument, or null. The array must have been set,
     * because a builder field that is never set stays null.
     */
    public ModelLayer getModelLayer(String id) {
        for (ModelLayer modelLayer : modelLayers) {
            if (modelLayer.id().equals(id)) {
                return modelLayer;
            }
        }
        return null;
    }

    public TextureLayer getTextureLayer(String id) {
        for (TextureLayer textureLayer : textureLayers) {
            if (textureLayer.id().equals(id)) {
                return textureLayer;
            }
        }
        return null;
    }

    /**
     * Returns a ModelProperty.copy of the held property, so callers can change its layers,
     * placeholders or controllers without altering this record's property. modelProperty must be
     * non-null.
     */
    public ModelProperty createModelProperty() {
        return modelProperty.copy();
    }

    /**
     * The other components, arrays included, are passed by reference. contentHash is carried over
     * as computed at build time and is not recomputed from the new property.
     */
    public ModelData withModelProperty(ModelProperty newModelProperty) {
        return new ModelData(modelId, displayName, modelContent, slimModelContent, animationContent, texturePath, texture, textureAnimation, modelLayers, textureLayers, equipment, newModelProperty, contentHash);
    }

    /**
     * Collects fields through chained setters. Any field never set stays null, except displayName,
     * which starts as an empty string.
     */
    public static class ModelDataBuilder {

        private String modelId;
        private String displayName = ""; // Default: empty string
        private String modelContent;
        private String slimModelContent;
        private String animationContent;
        private String texturePath;
        private byte[] texture;
        private String textureAnimation;
        private TextureLayer[] textureLayers;
        private ModelLayer[] modelLayers;
        private Equipment equipment;
        private ModelProperty modelProperty;

        /**
         * Sets the model id.
         *
         * @param modelId model id
         * @return builder
         */
        public ModelDataBuilder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        /**
         * Sets the display name.
         *
         * @param displayName display name, or empty string if not specified
         * @return builder
         */
        public ModelDataBuilder displayName(String displayName) {
            this.displayName = displayName != null ? displayName : "";
            return this;
        }

        /**
         * Sets the texture location path.
         *
         * @param texturePath texture location path
         * @return builder
         */
        public ModelDataBuilder texturePath(String texturePath) {
            this.texturePath = texturePath;
            return this;
        }

        /**
         * Sets the texture.
         *
         * @param texture texture bytes
         * @return builder
         */
        public ModelDataBuilder texture(byte[] texture) {
            this.texture = texture;
            return this;
        }

        public ModelDataBuilder modelContent(String modelContent) {
            this.modelContent = modelContent;
            return this;
        }

        public ModelDataBuilder slimModelContent(String slimModelContent) {
            this.slimModelContent = slimModelContent;
            return this;
        }

        public ModelDataBuilder animationContent(String animationContent) {
            // Null becomes an empty string here, but the field itself starts null, so a built
            // record has a null animationContent only when this setter was never called.
            this.animationContent = animationContent != null ? animationContent : "";
            return this;
        }

        /**
         * Sets the equipment.
         *
         * @param equipment equipment
         * @return builder
         */
        public ModelDataBuilder equipment(Equipment equipment) {
            this.equipment = equipment;
            return this;
        }

        /**
         * Sets the model property.
         *
         * @param modelProperty model property
         * @return builder
         */
        public ModelDataBuilder modelProperty(ModelProperty modelProperty) {
            this.modelProperty = modelProperty;
            return this;
        }

        /**
         * Sets all model layers for this model.
         *
         * @param modelLayers model layers
         * @return builder
         */
        public ModelDataBuilder modelLayer(ModelLayer... modelLayers) {
            // The varargs array is stored as passed and not copied. Calling modelLayer() with no
            // arguments stores an empty array, not null.
            this.modelLayers = modelLayers;
            return this;
        }

        /**
         * Sets all texture layers for this model.
         *
         * @param textureLayers texture layers
         * @return builder
         */
        public ModelDataBuilder textureLayer(TextureLayer... textureLayers) {
            this.textureLayers = textureLayers;
            return this;
        }

        /**
         * Sets the texture animation content.
         *
         * @param textureAnimation texture animation content
         * @return builder
         */
        public ModelDataBuilder textureAnimation(String textureAnimation) {
            this.textureAnimation = textureAnimation;
            return this;
        }

        /**
         * The hash is taken from the builder's fields at this moment, so setters called afterwards
         * change neither the returned record nor its hash.
         */
        public ModelData build() {
            long hash = computeContentHash();
            return new ModelData(modelId, displayName, modelContent, slimModelContent, animationContent, texturePath, texture, textureAnimation, modelLayers, textureLayers, equipment, modelProperty, hash);
        }

        /**
         * Folds in each field with the 17/31 scheme in 64-bit arithmetic, counting null as 0 and
         * hashing arrays element by element. With every field null the result is 17 times 31 to
         * the eleventh power, 431944107238882127. displayName is not included, so two builds that
         * differ only in name share a hash.
         */
        private long computeContentHash() {
            long h = 17;
            h = 31 * h + (modelId != null ? modelId.hashCode() : 0);
            h = 31 * h + (modelContent != null ? modelContent.hashCode() : 0);
            h = 31 * h + (slimModelContent != null ? slimModelContent.hashCode() : 0);
            h = 31 * h + (animationContent != null ? animationContent.hashCode() : 0);
            h = 31 * h + (texturePath != null ? texturePath.hashCode() : 0);
            h = 31 * h + Arrays.hashCode(texture);
            h = 31 * h + (textureAnimation != null ? textureAnimation.hashCode() : 0);
            h = 31 * h + Arrays.hashCode(modelLayers);
            h = 31 * h + Arrays.hashCode(textureLayers);
            h = 31 * h + (equipment != null ? equipment.hashCode() : 0);
            h = 31 * h + (modelProperty != null ? modelProperty.hashCode() : 0);
            return h;
        }
    }
}
