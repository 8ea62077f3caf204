/*
 * Turns a player into a GeckoLib replaced-entity animatable and holds its morph settings, from
 * first-person options and hitboxes to extra animatables and an arm counterpart.
 * getRegisteredControllers builds the controller set from the model property's definitions, and
 * falls back to the ids stored through animorph$setAnimatorControllers. Both routes resolve
 * controllers through AnimorphClient's animations manager. getController and getLayerController
 * fetch live controllers from the animatable instance cache by manager id.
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

import net.minecraft.class_4048;
import net.minecraft.class_640;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

public interface IPlayerMorph extends GeoReplacedEntity, IPlayerData {

    /**
     * Get the Model that we will use for rendering
     *
     * @return {@link PlayerMorphModel}
     */
    @Override
    PlayerMorphModel animorph$getModel();

    /**
     * Adds nothing to the registrar; this morph's controllers are produced separately by
     * getRegisteredControllers.
     */
    default void registerControllers(AnimatableManager.ControllerRegistrar controller) {}

    default Set<AnimationController<IPlayerData>> getRegisteredControllers() {
        Set<AnimationController<IPlayerData>> controllers = new HashSet<>();
        // Uses the same null guard as the arm path: a missing model or missing model data means no
        // definitions, while getPlayerMorphInfo() must be non-null once data exists.
        ModelProperty modelProperty = this.animorph$getModel() != null && this.animorph$getModel().getData() != null ? this.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() : null;
        Set<AnimationControllerData> controllerDefinitions = modelProperty != null ? modelProperty.getAnimationControllers() : null;

        // A non-empty definition set is authoritative. The method returns after it even when no
        // definition resolves, and the stored animator controller ids are then ignored.
        if (controllerDefinitions != null && !controllerDefinitions.isEmpty()) {
            controllerDefinitions.forEach(controllerData -> {
                String controllerId = controllerData.id();
                AnimatorControllers ctrlRegistries = AnimorphClient.getAnimationsManager().getAnimatorControllers(controllerId);


                // Registered animator controllers take precedence, and each map entry becomes a
                // BBAnimController with the definition's transitionTime.
                if (ctrlRegistries != null && !ctrlRegistries.controllers().isEmpty()){
                    ctrlRegistries.controllers()
                            .forEach((s, animatorController) -> controllers.add(new BBAnimController(animatorController, controllerData.transitionTime()).createAnimationController(this)));

                    return;
                }

                // Without a registered match, the manager builds a native controller from the
                // definition; a null result skips it.
                AnimorphController customAnimationController = AnimorphClient.getAnimationsManager().createNativeAnimationController(controllerData);

                if (customAnimationController == null) return;

                controllers.add(customAnimationController.createAnimationController(this));
            });

            return controllers;
        }

        // Fall back to the animator controllers set directly on this morph
        Set<String> animatorControllers = this.animorph$getAnimatorControllers();

        // check if it's not empty
        if (animatorControllers == null || animatorControllers.isEmpty()) return controllers;

        // The fallback ids carry no transition time, so each BBAnimController is built from the
        // animator controller alone. Native controllers are fetched by id with
        // getNativeAnimationController instead of being created from definition data.
        animatorControllers.forEach(controllerId -> {
            AnimatorControllers ctrlRegistries = AnimorphClient.getAnimationsManager().getAnimatorControllers(controllerId);

            if (ctrlRegistries != null && !ctrlRegistries.controllers().isEmpty()){
                ctrlRegistries.controllers()
                        .forEach((s, animatorController) -> controllers.add(new BBAnimController(animatorController).createAnimationController(this)));

                return;
            }

            AnimorphController customAnimationController = AnimorphClient.getAnimationsManager().getNativeAnimationController(controllerId);

            if (customAnimationController == null) return;

            controllers.add(customAnimationController.createAnimationController(this));
        });

        // Unlike the first-person path there are no built-in defaults, so with neither definitions
        // nor ids the result is an empty set.
        return controllers;
    }

    class_640 animorph$getPlayerListEntry();

    /**
     * This default ignores whatever animorph$setReplaceDefaultModel received; an implementer that
     * stores the flag has to override this getter to report it.
     */
    default boolean animorph$isReplaceDefaultModel(){
        return false;
    }

    void animorph$setReplaceDefaultModel(boolean replaceDefaultModel);

   FirstPersonProperty animorph$getFirstPersonProperty();
   void animorph$setFirstPersonProperty(FirstPersonProperty firstPersonProperty);

   void animorph$setAnimatorControllers(Set<String> animatorControllers);
   Set<String> animorph$getAnimatorControllers();

    void animorph$setHitboxes(Hitboxes hitboxes);
    Hitboxes animorph$getHitboxes();

    Map<HitboxPoseType, class_4048> animorph$getHitboxDimensions();

    class_4048 animorph$getHitboxDimension(HitboxPoseType poseType);

    /**
     * Return the Extra Animatables saved in this instance
     *
     * @return {@link IAnimatableInstanceCache}
     */
    IAnimatableInstanceCache animorph$getExtraAnimatable();


    /**
     * Disable animations of this morph
     */
    default void disableAnimations() {
        // Requires a non-null model and model data, since both are dereferenced directly here and
        // in enableAnimations.
        this.animorph$getModel().getData().setStopAnimations(true);
    }

    /**
     * Enable animations of this morph
     */
    default void enableAnimations() {
        this.animorph$getModel().getData().setStopAnimations(false);
    }

    @SuppressWarnings("unchecked")
    default IAnimationController<IPlayerMorph> getController(String controllerId) {
        // Looks up the manager keyed by the player's method_5628() value, then takes the
        // controller stored under controllerId. The cast checks only the IAnimationController type
        // at run time because the type argument is erased, which is why the warning is suppressed.
        return (IAnimationController<IPlayerMorph>) this.getAnimatableInstanceCache().getManagerForId(animorph$getPlayer().method_5628()).getAnimationControllers().get(controllerId);
    }

    @SuppressWarnings("unchecked")
    default IAnimationController<IPlayerMorph> getLayerController(long layerInstanceId, String controllerId) {
        // Performs the same lookup as getController but keys the manager by the caller's
        // layerInstanceId, so managers other than the player's own can be reached.
        return (IAnimationController<IPlayerMorph>) this.getAnimatableInstanceCache().getManagerForId(layerInstanceId).getAnimationControllers().get(controllerId);
    }

    void animorph$setRenderFirstPerson(boolean renderFirstPerson);
    boolean animorph$isRenderFirstPerson();

    IPlayerArm animorph$getPlayerArm();
}
