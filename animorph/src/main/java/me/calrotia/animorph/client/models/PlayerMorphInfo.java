/*
 * Holds the client-side settings of one morph: the replace-default-model flag, first-person
 * property, animation controller names, hitboxes with per-pose dimensions, and the model property.
 * It also holds a map from bone name to the text cubes that PlayerMorphModel.updateCubes rebuilds.
 * The constructor sets defaults for the flag, first-person property, controller set and cube map.
 * Hitboxes, hitbox dimensions and the model property start null, and both models check the model
 * property for null before using it.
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

import net.minecraft.world.entity.EntityDimensions;

public class PlayerMorphInfo {

    private boolean replaceDefaultModel;
    private FirstPersonProperty firstPersonProperty;
    private Set<String> animatorControllers;
    private Hitboxes hitboxes;
    private Map<HitboxPoseType, EntityDimensions> hitboxDimensions;
    private ModelProperty modelProperty;

    /**
     * This map is final: updateCubes clears and refills it in place, so a map obtained from
     * getTextCubes stays the live one across updates.
     */
    private final Map<String, Set<GeoCubeAccess>> textCubes;

    public PlayerMorphInfo() {
        this.replaceDefaultModel = false;
        // The default first-person property is a builder built with no settings.
        this.firstPersonProperty = new FirstPersonProperty.Builder().build();
        this.animatorControllers = new HashSet<>();

        this.textCubes = new HashMap<>();
    }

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

    /**
     * The set itself is returned, not a copy, so changes by callers are seen here.
     */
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

    public Map<HitboxPoseType, EntityDimensions> getHitboxDimensions() {
        return hitboxDimensions;
    }

    public void setHitboxDimensions(Map<HitboxPoseType, EntityDimensions> hitboxDimensions) {
        this.hitboxDimensions = hitboxDimensions;
    }

    public ModelProperty getModelProperty() {
        return modelProperty;
    }

    public void setModelProperty(ModelProperty modelProperty) {
        this.modelProperty = modelProperty;
    }

    public void addCube(String boneName, Set<GeoCubeAccess> cubes) {
        // A later call for the same bone replaces the earlier set rather than merging with it;
        // updateCubes relies on this when a placeholder bone was already stored as a text-cube
        // bone.
        this.textCubes.put(boneName, cubes);
    }

    public Map<String, Set<GeoCubeAccess>> getTextCubes() {
        return this.textCubes;
    }
}
