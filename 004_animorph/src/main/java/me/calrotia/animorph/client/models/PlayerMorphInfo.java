/*
 * Bundles per-morph settings read by the client: whether the default model is replaced,
 * first-person settings, animator controller ids, hitboxes with per-pose dimensions, the model
 * property, and the text cubes collected per bone. It is a plain holder; getters return the stored
 * objects themselves, so changes made to a returned set or map are seen by every other reader.
 */
package me.calrotia.animorph.client.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelProperty;

import net.minecraft.class_4048;

/**
 * Various props for the player morph
 */
public class PlayerMorphInfo {
    private boolean replaceDefaultModel = false;
    /**
     * Starts from a Builder with no options set, so the first-person settings are not null unless
     * a caller sets null.
     */
    private FirstPersonProperty firstPersonProperty = new FirstPersonProperty.Builder().build();
    private Set<String> animatorControllers = new HashSet<>();
    /**
     * Hitboxes, their dimensions and the model property stay null until their setters run, so
     * readers must handle null.
     */
    private Hitboxes hitboxes;
    private Map<HitboxPoseType, class_4048> hitboxDimensions;
    private ModelProperty modelProperty;

    // Custom models info
    private final Map<String, Set<GeoCubeAccess>> textCubes = new HashMap<>();

    public boolean isReplaceDefaultModel() {
        return replaceDefaultModel;
    }

    public void setReplaceDefaultModel(boolean replaceDefaultModel) {
        this.replaceDefaultModel = replaceDefaultModel;
    }

    public FirstPersonProperty getFirstPersonProperty() {
        return firstPersonProperty;
    }

    public void setFirstPersonProperty(FirstPersonProperty firstPersonProperty) {
        this.firstPersonProperty = firstPersonProperty;
    }

    public Set<String> getAnimatorControllers() {
        return animatorControllers;
    }

    public void setAnimatorControllers(Set<String> animatorControllers) {
        this.animatorControllers = animatorControllers;
    }

    public Hitboxes getHitboxes() {
        return hitboxes;
    }

    public void setHitboxes(Hitboxes hitboxes) {
        this.hitboxes = hitboxes;
    }

    public Map<HitboxPoseType, class_4048> getHitboxDimensions() {
        return hitboxDimensions;
    }

    public void setHitboxDimensions(Map<HitboxPoseType, class_4048> hitboxDimensions) {
        this.hitboxDimensions = hitboxDimensions;
    }

    public ModelProperty getModelProperty() {
        return modelProperty;
    }

    public void setModelProperty(ModelProperty modelProperty) {
        this.modelProperty = modelProperty;
    }

    /**
     * Keyed by bone name; a second call with the same name replaces the earlier set rather than
     * merging with it.
     */
    public void addCube(String boneName, Set<GeoCubeAccess> cubes) {
        this.textCubes.put(boneName, cubes);
    }

    public Map<String, Set<GeoCubeAccess>> getTextCubes() {
        return textCubes;
    }
}
