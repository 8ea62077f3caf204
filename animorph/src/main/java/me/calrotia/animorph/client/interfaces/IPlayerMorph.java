/*
 * Extends the player data with morph state: the replace-model flag, first-person settings,
 * animator controller ids, hitboxes and per-pose dimensions, and the linked arm animatable.
 * registerControllers is empty; controllers come from getRegisteredControllers instead. That
 * method builds them from the model's controller definitions and falls back to the legacy set of
 * controller ids when no definitions exist. Each definition becomes BBAnimController wrappers when
 * the animations manager has animator controllers for its id, and a native controller otherwise.
 * getController and getLayerController read from the animatable cache, keyed by the player's
 * entity id or by a layer instance id.
 */
package me.calrotia.animorph.client.interfaces;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.AnimorphController;
import me.calrotia.animorph.client.controllers.BBAnimController;
import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.controllers.AnimatorControllers;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelProperty;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.EntityDimensions;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

/**
 * Custom interface to get an {@link net.minecraft.client.player.AbstractClientPlayer} inside geos.
 */
public interface IPlayerMorph extends GeoReplacedEntity, IPlayerData {

    @Override
    PlayerMorphModel animorph$getModel();

    /**
     * Empty by default, so GeckoLib registration adds nothing here unless an implementation
     * overrides it.
     */
    default void registerControllers(AnimatableManager.ControllerRegistrar controller) {}

    default Set<AnimationController<IPlayerData>> getRegisteredControllers() {
        Set<AnimationController<IPlayerData>> controllers = new HashSet<>();
        // A missing model, data or property gives null definitions, which sends control to the
        // legacy path below.
        ModelProperty modelProperty = animorph$getModel() != null && animorph$getModel().getData() != null ? animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() : null;
        Set<AnimationControllerData> controllerDefinitions = modelProperty != null ? modelProperty.getAnimationControllers() : null;

        // Both null and empty definition sets take the legacy path. Once definitions exist, this
        // path returns even if none of them resolves, which yields an empty set.
        if (controllerDefinitions != null && !controllerDefinitions.isEmpty()) {

            controllerDefinitions.forEach(controllerData -> {
                String controllerId = controllerData.id();
                AnimatorControllers ctrlRegistries = AnimorphClient.getAnimationsManager().getAnimatorControllers(controllerId);

                if (ctrlRegistries != null && !ctrlRegistries.controllers().isEmpty()) {
                    // Each animator controller in the registry map becomes its own controller,
                    // using the definition's transition time.
                    ctrlRegistries.controllers().forEach((s, animatorController) -> controllers.add(applyControllerData(new BBAnimController(animatorController, controllerData.transitionTime()).createAnimationController(this), controllerData)));
                } else {
                    AnimorphController customAnimationController = AnimorphClient.getAnimationsManager().createNativeAnimationController(controllerData);

                    // Inside forEach this return skips only the current definition; the other
                    // definitions still run.
                    if (customAnimationController == null) return;

                    controllers.add(applyControllerData(customAnimationController.createAnimationController(this), controllerData));
                }

            });

            return controllers;
        }

        // Fallback to legacy Set<String> system
        return getLegacyRegisteredControllers();
    }

    /**
     * Same rules as the helper in IPlayerArm: override is set only when true, the link id only
     * when non-blank, and reroll ticks only when positive. The cast requires the controller to
     * implement IAnimationController.
     */
    private static AnimationController<IPlayerData> applyControllerData(AnimationController<IPlayerData> controller, AnimationControllerData data) {
        IAnimationController<IPlayerData> accessor = (IAnimationController<IPlayerData>) controller;

        if (data.override()) accessor.animorph$setOverride(true);

        if (data.linkedController() != null && !data.linkedController().isBlank()) {
            accessor.animorph$setLinkedControllerId(data.linkedController());
        }

        if (data.variantRerollTicks() > 0) {
            accessor.animorph$setVariantRerollTicks(data.variantRerollTicks());
        }

        return controller;
    }

    /**
     * Legacy path. Ids come from the stored set, and BBAnimController is built without a
     * transition time. Native controllers are looked up by id instead of being created from data,
     * and no per-definition settings are applied. It always returns a set, which is empty when no
     * ids are stored.
     */
    private Set<AnimationController<IPlayerData>> getLegacyRegisteredControllers() {
        Set<AnimationController<IPlayerData>> controllers = new HashSet<>();
        Set<String> animatorControllers = this.animorph$getAnimatorControllers();

        if (animatorControllers != null && !animatorControllers.isEmpty()) {
            animatorControllers.forEach(controllerId -> {
                AnimatorControllers ctrlRegistries = AnimorphClient.getAnimationsManager().getAnimatorControllers(controllerId);

                if (ctrlRegistries != null && !ctrlRegistries.controllers().isEmpty()) {
                    ctrlRegistries.controllers().forEach((s, animatorController) -> controllers.add(new BBAnimController(animatorController).createAnimationController(this)));
                } else {
                    AnimorphController customAnimationController = AnimorphClient.getAnimationsManager().getNativeAnimationController(controllerId);

                    if (customAnimationController == null) return;

                    controllers.add(customAnimationController.createAnimationController(this));
                }

            });
        }

        return controllers;
    }

    @Override
    PlayerInfo animorph$getPlayerListEntry();

    default boolean animorph$isReplaceDefaultModel() {
        // Returns false unless an implementation overrides it, even though the matching setter
        // below is abstract.
        return false;
    }

    void animorph$setReplaceDefaultModel(boolean replaceDefaultModel);

    FirstPersonProperty animorph$getFirstPersonProperty();

    void animorph$setFirstPersonProperty(FirstPersonProperty firstPersonProperty);

    void animorph$setAnimatorControllers(Set<String> animatorControllers);

    Set<String> animorph$getAnimatorControllers();

    void animorph$setHitboxes(Hitboxes hitboxes);

    Hitboxes animorph$getHitboxes();
    
    Map<HitboxPoseType, EntityDimensions> animorph$getHitboxDimensions();

    /**
     * Lookup for a single pose type, alongside the full per-pose map above.
     */
    EntityDimensions animorph$getHitboxDimension(HitboxPoseType poseType);

    @Override
    IAnimatableInstanceCache animorph$getExtraAnimatable();

    default void disableAnimations() {
        // The call chain has no null checks, so the model and its data must be set before
        // animations are toggled. The stop flag lives on the model data, not on this object.
        this.animorph$getModel().getData().setStopAnimations(true);
    }

    default void enableAnimations() {
        this.animorph$getModel().getData().setStopAnimations(false);
    }

    default IAnimationController<IPlayerData> getController(String controllerId) {
        // Looks the manager up by the player's entity id; the cast result is null when no
        // controller has that id.
        return (IAnimationController<IPlayerData>) this.getAnimatableInstanceCache().getManagerForId(this.animorph$getPlayer().getId()).getAnimationControllers().get(controllerId);
    }

    default IAnimationController<IPlayerMorph> getLayerController(long layerInstanceId, String controllerId) {
        // Layer controllers live in managers keyed by a layer instance id rather than the entity
        // id, and are typed to IPlayerMorph.
        return (IAnimationController<IPlayerMorph>) this.getAnimatableInstanceCache().getManagerForId(layerInstanceId).getAnimationControllers().get(controllerId);
    }

    void animorph$setRenderFirstPerson(boolean renderFirstPerson);

    boolean animorph$isRenderFirstPerson();

    /**
     * Arm animatable paired with this morph, which carries the first-person controllers built by
     * IPlayerArm.
     */
    IPlayerArm animorph$getPlayerArm();
}
