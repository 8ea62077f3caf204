/*
 * Supplies the first-person animation controllers for a player's arm model, along with the swing
 * and limb values those controllers read. registerControllers takes its set from
 * getRegisteredFpControllers. That method reads the first-person controller definitions from the
 * model property and resolves each one through AnimorphClient's animations manager, either as
 * BBAnimController wrappers around registered animator controllers or as a native controller. With
 * no model data or no definitions it returns getDefaultFpControllers instead. Every call builds
 * new controller objects bound to this instance.
 */
package me.calrotia.animorph.client.interfaces;

import java.util.HashSet;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.AnimorphController;
import me.calrotia.animorph.client.controllers.ArmAnimController;
import me.calrotia.animorph.client.controllers.ArmsAnimController;
import me.calrotia.animorph.client.controllers.BBAnimController;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.controllers.AnimatorControllers;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.ModelProperty;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_640;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

public interface IPlayerArm extends IPlayerData {

    /**
     * Get the Model that we will use for rendering
     *
     * @return {@link PlayerMorphModel}
     */
    @Override
    PlayerMorphModel animorph$getModel();

    @Override
    class_742 animorph$getPlayer();

    /**
     * Returns the swing progress of the given arm, or 0 if it is not the swinging arm
     * @param partialTick the {@code partialTick}
     * @param humanoidArm the arm to check
     */
    @Override
    default float getSwingProgress(float partialTick, class_1306 humanoidArm) {
        class_742 player = this.animorph$getPlayer();
        class_1306 arm = player.method_6068();
        // The active hand picks the side: when field_6266 is class_1268.field_5808 the side is
        // method_6068()'s value, otherwise it is that value's method_5928() result. The body is
        // the same as the IPlayerData default.
        class_1306 hand = player.field_6266 == class_1268.field_5808 ? arm : arm.method_5928();
        return humanoidArm == hand ? player.method_6055(partialTick) : 0;
    }

    /**
     * Gets the current limb speed of this player
     *
     * @param speed the Speed
     * @return the current Speed
     */
    @Override
    default float getLimbSpeed(float speed) {
        class_742 player = this.animorph$getPlayer();
        // The zero result needs both method_5765() and method_5805() to be true; if only one
        // holds, the normal speed is still computed.
        if (player.method_5765() && player.method_5805()) {
            return 0.0f;
        }
        float playerSpeed = player.field_42108.method_48570(speed);
        // Only the upper end is capped: 1.4 becomes 1.0 and 0.6 stays 0.6, and no lower bound is
        // applied here.
        return Math.min(playerSpeed, 1.0f);
    }

    /**
     * Register the first person controllers
     *
     * @param controller the registrar to add the controllers to
     */
    default void registerControllers(AnimatableManager.ControllerRegistrar controller) {
        // The set is rebuilt on every call, so each registration adds freshly created controllers
        // rather than reusing earlier ones.
        this.getRegisteredFpControllers().forEach(controller::add);

        AnimorphCommon.sendOptionalLogger(logger -> logger.info("Registering Arm controllers"));
    }


    default Set<AnimationController<IPlayerData>> getRegisteredFpControllers(){
        // A null model or null model data gives a null property and so the defaults, but
        // getPlayerMorphInfo() is read without a check and must be non-null once data exists.
        ModelProperty modelProperty = this.animorph$getModel() != null && this.animorph$getModel().getData() != null ? this.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() : null;

        if (modelProperty == null) return this.getDefaultFpControllers();

        Set<AnimationControllerData> fpControllerData = modelProperty.getFpAnimationControllers();

        // An empty set also falls back to the default controllers
        if (fpControllerData == null || fpControllerData.isEmpty()) return this.getDefaultFpControllers();

        Set<AnimationController<IPlayerData>> controllers = new HashSet<>();

        fpControllerData.forEach(controllerData -> {
            String controllerId = controllerData.id();
            // Each definition id is first looked up among the animator controllers registered with
            // the animations manager.
            AnimatorControllers ctrlRegistries = AnimorphClient.getAnimationsManager().getAnimatorControllers(controllerId);

            // A registered match with a non-empty map wins and the native path is skipped. Each
            // map entry becomes its own BBAnimController carrying this definition's
            // transitionTime, so an id mapped to three animator controllers adds three.
            if (ctrlRegistries != null && !ctrlRegistries.controllers().isEmpty()){
                ctrlRegistries.controllers()
                        .forEach((s, animatorController) ->
                                controllers.add(new BBAnimController(animatorController, controllerData.transitionTime()).createAnimationController(this))
                        );
                return;
            }

            // With no registered match, the manager builds a native controller from the whole
            // definition; a null result drops that definition without any message.
            AnimorphController customAnimationController = AnimorphClient.getAnimationsManager().createNativeAnimationController(controllerData);

            if (customAnimationController == null) return;

            controllers.add(customAnimationController.createAnimationController(this));
        });

        // If every definition fails to resolve, the result is an empty set rather than the
        // defaults, because the fallback only covers missing or empty definitions. HashSet
        // iteration order is unspecified.
        return controllers;
    }

    default Set<AnimationController<IPlayerData>> getDefaultFpControllers() {
        Set<AnimationController<IPlayerData>> controllers = new HashSet<>();

        // Two ArmAnimController instances, one for each class_1306 constant, plus one
        // ArmsAnimController, all constructed with true.
        controllers.add(new ArmAnimController(class_1306.field_6183, true).createAnimationController(this));
        controllers.add(new ArmAnimController(class_1306.field_6182, true).createAnimationController(this));
        controllers.add(new ArmsAnimController(true).createAnimationController(this));

        return controllers;
    }

    class_640 animorph$getPlayerListEntry();
}
