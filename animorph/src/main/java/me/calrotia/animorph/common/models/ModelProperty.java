/*
 * Holds the mutable settings a model is generated with: the first-person property, two sets of
 * animation controllers (plain and first-person), a map from layer id to LayerType, hitboxes,
 * render type, text placeholders, a nametag flag and ragdoll bone weights. Most fields have
 * setters. layers and textPlaceholders are final references whose contents are edited in place.
 * equals and hashCode cover every field except modelId, and copy builds a new instance with fresh
 * top-level collections, so editing the copy leaves the source untouched.
 */
package me.calrotia.animorph.common.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.common.constants.HitboxPoseType;

/**
 * Representation of the properties for model generation.
 */
public class ModelProperty {

    private String modelId;
    private FirstPersonProperty firstPersonProperty;
    private Set<AnimationControllerData> animationControllers;
    private Set<AnimationControllerData> fpAnimationControllers;
    /**
     * The reference is final but the contents are not: addLayer, removeLayer and resetLayers
     * change this map directly. getLayers returns the same map, so edits made through it show up
     * here too.
     */
    private final Map<String, LayerType> layers;
    private boolean isLayer;
    private final Hitboxes hitboxes;
    private final String renderType;
    private final Map<String, String> textPlaceholders;
    private boolean hideNametag;
    /**
     * Starts as an empty map so that getRagdollBoneWeights does not return null; neither
     * constructor sets it.
     */
    private Map<String, Float> ragdollBoneWeights = Collections.emptyMap();

    /**
     * Passes a new HashMap for layers and a null modelId, so layers can be added later with
     * addLayer.
     */
    public ModelProperty(FirstPersonProperty firstPersonProperty, Set<AnimationControllerData> animationControllers, Set<AnimationControllerData> fpAnimationControllers, boolean isLayer, Hitboxes hitboxes, String renderType, Map<String, String> textPlaceholders, boolean hideNametag) {
        this(null, firstPersonProperty, animationControllers, fpAnimationControllers, new HashMap<>(), isLayer, hitboxes, renderType, textPlaceholders, hideNametag);
    }

    /**
     * Stores every collection argument as given, without copying, so addLayer and
     * setTextPlaceholder need maps that accept put.
     */
    public ModelProperty(String modelId, FirstPersonProperty firstPersonProperty, Set<AnimationControllerData> animationControllers, Set<AnimationControllerData> fpAnimationControllers, Map<String, LayerType> layers, boolean isLayer, Hitboxes hitboxes, String renderType, Map<String, String> textPlaceholders, boolean hideNametag) {
        this.modelId = modelId;
        this.firstPersonProperty = firstPersonProperty;
        this.animationControllers = animationControllers;
        this.fpAnimationControllers = fpAnimationControllers;
        this.layers = layers;
        this.isLayer = isLayer;
        this.hitboxes = hitboxes;
        this.renderType = renderType;
        this.textPlaceholders = textPlaceholders;
        this.hideNametag = hideNametag;
    }

    public void setFirstPersonProperty(FirstPersonProperty firstPersonProperty) {
        this.firstPersonProperty = firstPersonProperty;
    }

    public void setAnimationControllers(Set<AnimationControllerData> animationControllers) {
        this.animationControllers = animationControllers;
    }

    public void setFpAnimationControllers(Set<AnimationControllerData> fpAnimationControllers) {
        this.fpAnimationControllers = fpAnimationControllers;
    }

    public void resetLayers() {
        this.layers.clear();
    }

    public void addLayer(String id, LayerType type) {
        this.layers.put(id, type);
    }

    public void setLayer(boolean layer) {
        this.isLayer = layer;
    }

    public ModelHitbox getHitbox(HitboxPoseType pose) {
        return this.hitboxes.getHitbox(pose);
    }

    public Hitboxes getHitboxes() {
        return this.hitboxes;
    }

    public boolean isLayer() {
        return this.isLayer;
    }


    public void removeLayer(String layer) {
        layers.remove(layer);
    }

    public Map<String, LayerType> getLayers() {
        return layers;
    }

    /**
     * Builds a new set on each call from the entries whose value is MODEL. For layers {a=MODEL,
     * b=TEXTURE} this returns {a}, and getTextureLayers returns {b}.
     */
    public Set<String> getModelLayers() {
        return layers.entrySet().stream().filter(stringLayerTypeEntry -> stringLayerTypeEntry.getValue() == LayerType.MODEL).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    public Set<String> getTextureLayers() {
        return layers.entrySet().stream().filter(stringLayerTypeEntry -> stringLayerTypeEntry.getValue() == LayerType.TEXTURE).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    public FirstPersonProperty getFirstPersonProperty() {
        return firstPersonProperty;
    }

    public Set<AnimationControllerData> getAnimationControllers() {
        return animationControllers;
    }

    /**
     * Collects the controller ids into a set, so two controllers that share an id appear once.
     */
    public Set<String> getIdsOfAnimationControllers() {
        return this.animationControllers.stream().map(AnimationControllerData::id).collect(Collectors.toSet());
    }

    public Set<AnimationControllerData> getFpAnimationControllers() {
        return fpAnimationControllers;
    }

    public Set<String> getIdsOfFpAnimationControllers() {
        return this.fpAnimationControllers.stream().map(AnimationControllerData::id).collect(Collectors.toSet());
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getRenderType() {
        return renderType;
    }

    public Map<String, String> getTextPlaceholders() {
        return textPlaceholders;
    }

    public void setTextPlaceholder(String identifier, String text) {
        this.textPlaceholders.put(identifier, text);
    }

    public void clearTextPlaceholders() {
        this.textPlaceholders.clear();
    }

    public boolean isHideNametag() {
        return hideNametag;
    }

    public void setHideNametag(boolean hideNametag) {
        this.hideNametag = hideNametag;
    }

    public Map<String, Float> getRagdollBoneWeights() {
        return ragdollBoneWeights;
    }

    public void setRagdollBoneWeights(Map<String, Float> ragdollBoneWeights) {
        // Null is replaced by an empty map, which keeps the field non-null.
        this.ragdollBoneWeights = ragdollBoneWeights != null ? ragdollBoneWeights : Collections.emptyMap();
    }

    /**
     * modelId is not compared, so two properties that differ only in model id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModelProperty that)) return false;
        return isLayer == that.isLayer &&
                hideNametag == that.hideNametag &&
                Objects.equals(firstPersonProperty, that.firstPersonProperty) &&
                Objects.equals(animationControllers, that.animationControllers) &&
                Objects.equals(fpAnimationControllers, that.fpAnimationControllers) &&
                Objects.equals(layers, that.layers) &&
                Objects.equals(hitboxes, that.hitboxes) &&
                Objects.equals(renderType, that.renderType) &&
                Objects.equals(textPlaceholders, that.textPlaceholders) &&
                Objects.equals(ragdollBoneWeights, that.ragdollBoneWeights);
    }

    @Override
    public int hashCode() {
        // Layer entries are summed, so the result does not depend on the map's iteration order.
        // Each entry uses the enum constant's name hash rather than the constant's identity-based
        // hashCode, which keeps this part stable across JVM runs. As in equals, modelId is left
        // out, which keeps the hash consistent with equals.
        int layerSum = 0;
        for (Map.Entry<String, LayerType> e : layers.entrySet()) {
            layerSum += e.getKey().hashCode() ^ e.getValue().name().hashCode();
        }
        int h = Objects.hash(firstPersonProperty, animationControllers, fpAnimationControllers, isLayer, hitboxes, renderType, textPlaceholders, hideNametag, ragdollBoneWeights);
        return 31 * h + layerSum;
    }

    /**
     * The sets and maps are copied into new HashSet and HashMap instances, so adding or removing
     * entries on the copy does not touch this instance, but the elements inside them are shared.
     * firstPersonProperty is rebuilt through its builder and hitboxes through its own copy.
     * Ragdoll weights are set afterwards because the constructor does not take them.
     */
    public ModelProperty copy() {
        ModelProperty copy = new ModelProperty(modelId, new FirstPersonProperty.Builder().copy(this.firstPersonProperty).build(), new HashSet<>(this.animationControllers), new HashSet<>(this.fpAnimationControllers), new HashMap<>(this.layers), this.isLayer, this.hitboxes.copy(), this.renderType, new HashMap<>(this.textPlaceholders), this.hideNametag);
        copy.setRagdollBoneWeights(new HashMap<>(this.ragdollBoneWeights));
        return copy;
    }
}
