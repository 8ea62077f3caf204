/*
 * Supplies first-person arm animation for a morphed player: swing progress and limb speed are read
 * from the client player, and arm controllers are built from the model's first-person controller
 * definitions. registerControllers adds whatever getRegisteredFpControllers returns. Each
 * definition becomes BBAnimController wrappers when the animations manager holds animator
 * controllers for its id, and a native controller otherwise, and applyControllerData then copies
 * the definition's settings onto it. getDefaultFpControllers builds a separate fixed set, and
 * getController looks controllers up in a manager keyed by this object's hash code.
 */
package me.calrotia.animorph.client.interfaces;

import java.util.HashSet;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.AnimorphController;
import me.calrotia.animorph.client.controllers.ArmAnimController;
import me.calrotia.animorph.client.controllers.ArmsAnimController;
import me.calrotia.animorph.client.controllers.BBAnimController;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.controllers.AnimatorControllers;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.ModelProperty;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

/**
 * Interface for handling first person arm rendering for morphed players
 */
public interface IPlayerArm extends IPlayerData {

    @Override
    PlayerMorphModel animorph$getModel();

    @Override
    AbstractClientPlayer animorph$getPlayer();

    @Override
    default float getSwingProgress(float partialTick, HumanoidArm humanoidArm) {
        AbstractClientPlayer player = this.animorph$getPlayer();
        HumanoidArm arm = player.getMainArm();
        // Turns the swinging hand into a side: with a left main arm, an off-hand swing lands on
        // RIGHT. Only that side gets the attack progress, and the other side gets 0.
        HumanoidArm hand = player.swingingArm == InteractionHand.MAIN_HAND ? arm : arm.getOpposite();
        return humanoidArm == hand ? player.getAttackAnim(partialTick) : 0.0F;
    }

    @Override
    default float getLimbSpeed(float speed) {
        AbstractClientPlayer player = this.animorph$getPlayer();

        // Rider/passenger rendering
        if (player.isPassenger() && player.isAlive()) return 0F;

        float playerSpeed = player.walkAnimation.speed(speed);
        // Caps the interpolated walk speed at 1, so 1.4 becomes 1 and 0.6 stays 0.6.
        return Math.min(playerSpeed, 1f);
    }

    default void registerControllers(AnimatableManager.ControllerRegistrar controller) {
        Set<AnimationController<IPlayerData>> animationControllers = getRegisteredFpControllers();
        // Null means the model defines no first-person controllers, or that model, data or
        // property is missing; in that case nothing is registered.
        if (animationControllers != null) {
            animationControllers.forEach(controller::add);
        }
    }

    // First person controller registration
    default Set<AnimationController<IPlayerData>> getRegisteredFpControllers() {
        // A null model, null data or null property all collapse to null here, which ends the
        // lookup early.
        ModelProperty modelProperty = animorph$getModel() != null && animorph$getModel().getData() != null ? animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() : null;
        if (modelProperty == null) return null;
        Set<AnimationControllerData> fpControllerData = modelProperty.getFpAnimationControllers();
        if (fpControllerData != null && !fpControllerData.isEmpty()) {
            Set<AnimationController<IPlayerData>> controllers = new HashSet<>();

            fpControllerData.forEach(controllerData -> {
                String controllerId = controllerData.id();
                AnimatorControllers ctrlRegistries = AnimorphClient.getAnimationsManager().getAnimatorControllers(controllerId);

                if (ctrlRegistries != null && !ctrlRegistries.controllers().isEmpty()) {
                    // One definition id can expand to several controllers: each entry in the
                    // registry's map becomes its own BBAnimController, using the definition's
                    // transition time.
                    ctrlRegistries.controllers().forEach((s, animatorController) -> controllers.add(applyControllerData(new BBAnimController(animatorController, controllerData.transitionTime()).createAnimationController(this), controllerData)));
                } else {
                    AnimorphController customAnimationController = AnimorphClient.getAnimationsManager().createNativeAnimationController(controllerData);

                    // Inside forEach this return skips only the current definition; the remaining
                    // definitions are still processed.
                    if (customAnimationController == null) return;

                    controllers.add(applyControllerData(customAnimationController.createAnimationController(this), controllerData));
                }

            });

            // The set can be empty if no definition resolved to a controller, unlike the null
            // returned when no definitions exist.
            return controllers;
        }

        return null;
    }

    /**
     * Casts the GeckoLib controller to IAnimationController to reach the extra setters. Each
     * setting is applied only when present: override only when true, a link id only when
     * non-blank, and a reroll count only when positive. Otherwise the controller keeps its own
     * values.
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

    default Set<AnimationController<IPlayerData>> getDefaultFpControllers() {
        Set<AnimationController<IPlayerData>> controllers = new HashSet<>();

        // Fixed set of three controllers, for the right arm, the left arm and both arms, each
        // created with the flag true.
        controllers.add(new ArmAnimController(HumanoidArm.RIGHT, true).createAnimationController(this));
        controllers.add(new ArmAnimController(HumanoidArm.LEFT, true).createAnimationController(this));
        controllers.add(new ArmsAnimController(true).createAnimationController(this));

        return controllers;
    }

    default IAnimationController<IPlayerData> getController(String controllerId) {
        // Looks the manager up by this object's hashCode, whereas IPlayerMorph uses the player's
        // entity id. The result is null when the manager has no controller under that id.
        return (IAnimationController<IPlayerData>) this.getAnimatableInstanceCache().getManagerForId(this.hashCode()).getAnimationControllers().get(controllerId);
    }

    @Override
    PlayerInfo animorph$getPlayerListEntry();
}
