/*
 * Holds per-model settings (arm flags, animation controllers, a layer-id to layer-type map, a
 * layer flag, hitboxes, a render type and text placeholders) and lets callers edit them in place.
 * Layer and placeholder edits change the maps passed to the constructor, so those maps must be
 * mutable. The plain getters return the stored objects themselves rather than copies. Only copy
 * gives an instance whose containers are independent of this one.
 */
package me.calrotia.animorph.common.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.constants.LayerType;

public class ModelProperty {
    private String modelId;
    private CustomArms customArms;
    private Set<AnimationControllerData> animationControllers;
    /**
     * Keyed by layer id, so adding an id that is already present replaces its type instead of
     * adding a second entry.
     */
    private final Map<String, LayerType> layers;
    private boolean isLayer;
    private final Hitboxes hitboxes;
    private final String renderType;
    private final Map<String, String> textPlaceholders;

    /**
     * Starts with a null model id and an empty HashMap of layers. ModelPropertyDataSerializer.read
     * builds properties this way, and ModelDataSerializer sets the model id afterwards.
     */
    public ModelProperty(
            CustomArms customArms,
            Set<AnimationControllerData> animationControllers,
            boolean isLayer,
            Hitboxes hitboxes,
            String renderType,
            Map<String, String> textPlaceholders
    ) {
        this(null, customArms, animationControllers, new HashMap<>(), isLayer, hitboxes, renderType, textPlaceholders);
    }

    public ModelProperty(
            String modelId,
            CustomArms customArms,
            Set<AnimationControllerData> animationControllers,
            Map<String, LayerType> layers,
            boolean isLayer,
            Hitboxes hitboxes,
            String renderType,
            Map<String, String> textPlaceholders
    ) {
        this.modelId = modelId;
        this.customArms = customArms;
        this.animationControllers = animationControllers;
        this.layers = layers;
        this.isLayer = isLayer;
        this.hitboxes = hitboxes;
        this.renderType = renderType;
        this.textPlaceholders = textPlaceholders;
    }

    public void setCustomArms(final CustomArms customArms) {
        this.customArms = customArms;
    }

    public void setAnimationControllers(final Set<AnimationControllerData> animationControllers) {
        this.animationControllers = animationControllers;
    }

    public void resetLayers() {
        this.layers.clear();
    }

    public void addLayer(final String layerId, final LayerType layerType) {
        this.layers.put(layerId, layerType);
    }

    public void setLayer(final boolean layer) {
        this.isLayer = layer;
    }

    /**
     * Requires non-null hitboxes. Properties from ModelPropertyDataSerializer.read always have
     * one, though it may be empty.
     */
    public ModelHitbox getHitbox(final HitboxPoseType type) {
        return this.hitboxes.getHitbox(type);
    }

    public Hitboxes getHitboxes() {
        return this.hitboxes;
    }

    public boolean isLayer() {
        return isLayer;
    }

    public void removeLayer(final String layerId) {
        this.layers.remove(layerId);
    }

    /**
     * Returns the live map, so edits made through it change this property directly.
     */
    public Map<String, LayerType> getLayers() {
        return this.layers;
    }

    /**
     * Builds a new set on each call, holding the ids whose type is MODEL; for example, layers
     * {a=MODEL, b=TEXTURE} give {a}. Changing the result does not touch the layer map.
     */
    public Set<String> getModelLayers() {
        return this.layers.entrySet().stream().filter(stringLayerTypeEntry -> stringLayerTypeEntry.getValue() == LayerType.MODEL)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public Set<String> getTextureLayers() {
        return this.layers.entrySet().stream().filter(stringLayerTypeEntry -> stringLayerTypeEntry.getValue() == LayerType.TEXTURE)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public CustomArms getCustomArms() {
        return this.customArms;
    }

    public Set<AnimationControllerData> getAnimationControllers() {
        return this.animationControllers;
    }

    /**
     * Controllers that share an id collapse into one entry, so the result can be smaller than
     * getAnimationControllers().
     */
    public Set<String> getIdsOfAnimationControllers() {
        return this.animationControllers.stream().map(AnimationControllerData::id).collect(Collectors.toSet());
    }

    public String getModelId() {
        return this.modelId;
    }

    /**
     * Needed because the serialized form of a property carries no model id.
     */
    public void setModelId(final String modelId) {
        this.modelId = modelId;
    }

    public String getRenderType() {
        return this.renderType;
    }

    public Map<String, String> getTextPlaceholders() {
        return this.textPlaceholders;
    }

    /**
     * Overwrites any existing text for the same placeholder key.
     */
    public void setTextPlaceholder(String placeholder, String text) {
        this.textPlaceholders.put(placeholder, text);
    }

    public void clearTextPlaceholders() {
        this.textPlaceholders.clear();
    }

    /**
     * Arms, controllers, layers and placeholders get fresh containers, so setTextPlaceholder or
     * clearTextPlaceholders on one instance does not affect the other. The controller elements
     * themselves are shared.
     */
    public ModelProperty copy() {
        return new ModelProperty(
                modelId,
                new CustomArms.Builder().copy(customArms).build(),
                new HashSet<>(this.animationControllers),
                new HashMap<>(this.layers),
                isLayer,
                hitboxes.copy(),
                renderType,
                new HashMap<>(this.textPlaceholders)
        );
    }

}
