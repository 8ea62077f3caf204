/*
 * Replaces GeckoLib's tick for animatables that are IPlayerMorph with replace-default-model set,
 * cancelling the original at its head and running blendedTickImpl instead. That method first
 * processes every controller and resets the touched bone channels to their initial snapshot. It
 * then applies each controller's polled points on top of one another, adding rotation and position
 * and multiplying scale, with the idle_controller applied last. Bones no controller marked as
 * changed are then eased back toward their initial state over the animatable's bone reset time,
 * and the change markers and first-tick flag are cleared. The reloadAnimations flag, the bones map
 * and the per-bone snapshot map are the state shared across these steps.
 */
package me.calrotia.animorph.client.mixins.geo;

import java.util.Collection;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimatableManager;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.utils.ExternalUtils;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.keyframe.AnimationPoint;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.math.value.Constant;
import software.bernie.geckolib.model.GeoModel;

@Mixin(value = AnimationProcessor.class, remap = false)
public abstract class AnimationProcessorMixin<T extends GeoAnimatable> {
    /**
     * When true, each controller is force-reset and its bone queues cleared during the blended
     * tick; applyBoneReset sets it back to false at the end of that tick.
     */
    @Shadow(remap = false)
    public boolean reloadAnimations;

    /**
     * Passed to every controller's process call so that controller can fill queues for these
     * bones.
     */
    @Shadow(remap = false)
    @Final
    private Map<String, GeoBone> bones;
    @Shadow
    @Final
    private GeoModel<T> model;

    /**
     * Called last in the blended tick, after applyBoneReset has read the per-bone change markers.
     */
    @Shadow(remap = false)
    protected abstract void resetBoneTransformationMarkers();

    /**
     * Iterated by applyBoneReset, so every registered bone, animated or not, is considered for
     * easing back.
     */
    @Shadow(remap = false)
    public abstract Collection<GeoBone> getRegisteredBones();

    /**
     * Returns the snapshot map keyed by bone name that the blended tick reads and updates
     * throughout.
     */
    @Shadow(remap = false)
    protected abstract Map<String, BoneSnapshot> updateBoneSnapshots(Map<String, BoneSnapshot> boneSnapshots);

    /**
     * Cancellable injection at the head; for any animatable without the morph flag the original
     * tick runs unchanged.
     */
    @Inject(method = "tickAnimation", at = @At(value = "HEAD"), cancellable = true)
    private void tickAnimation(T animatable, GeoModel<T> model, AnimatableManager<T> animatableManager, double animTime, AnimationState<T> state, boolean crashWhenCantFindBone, CallbackInfo ci) {
        // Cancelling first means the original body never runs, so only the blended path moves
        // bones for morph models.
        if (animatable instanceof IPlayerMorph playerMorph && playerMorph.animorph$isReplaceDefaultModel()) {
            ci.cancel();
            this.blendedTickImpl(animatable, model, animatableManager, animTime, state, crashWhenCantFindBone);
        }
    }

    @Unique
    private void blendedTickImpl(T animatable, GeoModel<T> model, AnimatableManager<T> manager, double animTime, AnimationState<T> animationState, boolean crashWhenCantFindBone) {
        // One snapshot map is shared by every step below; the apply methods write summed values
        // into it and the reset reads them back.
        Map<String, BoneSnapshot> boneSnapshots = updateBoneSnapshots(manager.getBoneSnapshotCollection());
        // Holds the last controller named idle_controller, compared case-insensitively, so that it
        // can be applied after all others.
        AnimationController<T> molangController = null;

        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            IAnimationController<T> controllerAccessor = (IAnimationController<T>) controller;

            // Clearing the queues also drops any points left unpolled from earlier ticks.
            if (this.reloadAnimations) {
                controller.forceAnimationReset();
                controller.getBoneAnimationQueues().clear(); // ensure that all previous animation data is cleared
            }

            // set if first tick
            controllerAccessor.animorph$setIsJustStarting(manager.isFirstTick());

            // The state must point at the current controller before process, since the same state
            // object is reused for each one.
            animationState.withController(controller);

            // The registered bones are handed to ExternalUtils only when the rainbow_particles mod
            // is loaded.
            if (FabricLoader.getInstance().isModLoaded("rainbow_particles")) {
                ExternalUtils.setBonesWhichHasLocators(controller, getRegisteredBones());
            }

            // Fills this controller's bone animation queues; nothing is applied to bones until the
            // second loop.
            controller.process(model, animationState, this.bones, boneSnapshots, animTime, crashWhenCantFindBone);

            // Both this and the skip in the second loop rely on reference identity with the stored
            // controller.
            if (controller.getName().equalsIgnoreCase("idle_controller")) {
                molangController = controller;
            }

            // Reset animated bones to their initial snapshot before the transformations are summed up
            for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) {
                // Resetting here, before any controller is applied, is what makes the later
                // additions a sum per tick instead of piling up across ticks; e.g. two controllers
                // each adding 0.2 rotation X to an initial 0 yield 0.4.
                GeoBone bone = queue.bone();
                BoneSnapshot initialSnapshot = bone.getInitialSnapshot();

                // Reset if rotationXQueue is not empty
                if (!queue.rotationXQueue().isEmpty()) {
                    // Only the X queue is checked, but all three axes of the channel are reset
                    // together.
                    bone.setRotX(initialSnapshot.getRotX());
                    bone.setRotY(initialSnapshot.getRotY());
                    bone.setRotZ(initialSnapshot.getRotZ());
                }

                // Reset if positionXQueue is not empty
                if (!queue.positionXQueue().isEmpty()){
                    // Position is restored from the initial snapshot's offsets.
                    bone.setPosX(initialSnapshot.getOffsetX());
                    bone.setPosY(initialSnapshot.getOffsetY());
                    bone.setPosZ(initialSnapshot.getOffsetZ());
                }

                // Reset if scaleXQueue is not empty
                if (!queue.scaleXQueue().isEmpty()) {
                    // Scale goes back to the initial scale before the multiplications below.
                    bone.setScaleX(initialSnapshot.getScaleX());
                    bone.setScaleY(initialSnapshot.getScaleY());
                    bone.setScaleZ(initialSnapshot.getScaleZ());
                }
            }
        }

        // Apply animation to the model
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            // Check if the controller is a molang controller by comparing its instance reference
            boolean isMolang = controller == molangController;

            // Skip if molang
            if (isMolang) {
                // Skipped here so it can be applied after every other controller.
                continue;
            }

            this.applyControllerTransformations(controller, animatable, boneSnapshots);
        }

        // Apply molang controller transformations
        if (molangController != null) {
            // Applied last, so its molang-driven values replace whatever the other controllers
            // summed for those channels.
            this.applyMolangControllerTransformations(molangController, animatable, boneSnapshots);
        }

        // Must follow all application, because it uses the markers set there to pick which bones
        // ease back.
        this.applyBoneReset(animatable, animTime, boneSnapshots);

        // Clears the markers so the next tick starts with no channel counted as changed.
        this.resetBoneTransformationMarkers();

        ((IAnimatableManager) manager).animorph$finishFirstTick();
    }

    /**
     * Applies one controller's next point per channel on top of the bone's current value.
     */
    @Unique
    private void applyControllerTransformations(AnimationController<T> controller, T animatable, Map<String, BoneSnapshot> boneSnapshots){
        // The easing type comes from the controller's override function for this animatable and is
        // used for every bone of this controller.
        EasingType easingType = ((IAnimationController<T>) controller).animorph$getOverrideEasingTypeFunction().apply(animatable);
        for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) {
            GeoBone bone = queue.bone();
            BoneSnapshot snapshot = boneSnapshots.get(bone.getName());
            // Each of the nine queues is polled once, so one point per axis is consumed even when
            // a channel is skipped for a missing axis.
            AnimationPoint rotXPoint = (AnimationPoint) queue.rotationXQueue().poll();
            AnimationPoint rotYPoint = (AnimationPoint) queue.rotationYQueue().poll();
            AnimationPoint rotZPoint = (AnimationPoint) queue.rotationZQueue().poll();
            AnimationPoint posXPoint = (AnimationPoint) queue.positionXQueue().poll();
            AnimationPoint posYPoint = (AnimationPoint) queue.positionYQueue().poll();
            AnimationPoint posZPoint = (AnimationPoint) queue.positionZQueue().poll();
            AnimationPoint scaleXPoint = (AnimationPoint) queue.scaleXQueue().poll();
            AnimationPoint scaleYPoint = (AnimationPoint) queue.scaleYQueue().poll();
            AnimationPoint scaleZPoint = (AnimationPoint) queue.scaleZQueue().poll();

            // Apply rotation
            if (rotXPoint != null && rotYPoint != null && rotZPoint != null) {
                // The eased value is added to the current rotation, which holds the initial value
                // plus any earlier controllers' contributions.
                bone.setRotX((float) EasingType.lerpWithOverride(rotXPoint, easingType) + bone.getRotX());
                bone.setRotY((float) EasingType.lerpWithOverride(rotYPoint, easingType) + bone.getRotY());
                bone.setRotZ((float) EasingType.lerpWithOverride(rotZPoint, easingType) + bone.getRotZ());

                // The snapshot records the summed result and the channel is marked changed, which
                // keeps applyBoneReset from easing it back this tick.
                snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                snapshot.startRotAnim();
                bone.markRotationAsChanged();
            }

            // Apply position
            if (posXPoint != null && posYPoint != null && posZPoint != null) {
                // Position contributions are added in the same way as rotation.
                bone.setPosX((float) EasingType.lerpWithOverride(posXPoint, easingType) + bone.getPosX());
                bone.setPosY((float) EasingType.lerpWithOverride(posYPoint, easingType) + bone.getPosY());
                bone.setPosZ((float) EasingType.lerpWithOverride(posZPoint, easingType) + bone.getPosZ());

                snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
                snapshot.startPosAnim();
                bone.markPositionAsChanged();
            }

            // Apply scale
            if (scaleXPoint != null && scaleYPoint != null && scaleZPoint != null) {
                // Scale contributions multiply instead; e.g. from an initial 1.0, factors 1.5 and
                // 2.0 from two controllers give 3.0.
                bone.setScaleX((float) EasingType.lerpWithOverride(scaleXPoint, easingType) * bone.getScaleX());
                bone.setScaleY((float) EasingType.lerpWithOverride(scaleYPoint, easingType) * bone.getScaleY());
                bone.setScaleZ((float) EasingType.lerpWithOverride(scaleZPoint, easingType) * bone.getScaleZ());

                snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
                snapshot.startScaleAnim();
                bone.markScaleAsChanged();
            }
        }
    }

    /**
     * Same as applyControllerTransformations, except that a channel whose keyframe uses a
     * non-constant value is set straight to its end value.
     */
    @Unique
    private void applyMolangControllerTransformations(AnimationController<T> controller, T animatable, Map<String, BoneSnapshot> boneSnapshots){
        EasingType easingType = ((IAnimationController<T>) controller).animorph$getOverrideEasingTypeFunction().apply(animatable);
        for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) {
            GeoBone bone = queue.bone();
            BoneSnapshot snapshot = boneSnapshots.get(bone.getName());
            // Bones with no snapshot are skipped entirely and their queued points stay unpolled.
            if (snapshot == null) {
                continue;
            }

            AnimationPoint rotXPoint = (AnimationPoint) queue.rotationXQueue().poll();
            AnimationPoint rotYPoint = (AnimationPoint) queue.rotationYQueue().poll();
            AnimationPoint rotZPoint = (AnimationPoint) queue.rotationZQueue().poll();
            AnimationPoint posXPoint = (AnimationPoint) queue.positionXQueue().poll();
            AnimationPoint posYPoint = (AnimationPoint) queue.positionYQueue().poll();
            AnimationPoint posZPoint = (AnimationPoint) queue.positionZQueue().poll();
            AnimationPoint scaleXPoint = (AnimationPoint) queue.scaleXQueue().poll();
            AnimationPoint scaleYPoint = (AnimationPoint) queue.scaleYQueue().poll();
            AnimationPoint scaleZPoint = (AnimationPoint) queue.scaleZQueue().poll();

            // Apply rotation
            if (rotXPoint != null && rotYPoint != null && rotZPoint != null) {
                // Check if any keyframe contains molang expressions
                boolean hasMolangRot = isMolangKeyframe(rotXPoint) || isMolangKeyframe(rotYPoint) || isMolangKeyframe(rotZPoint);

                // The molang branch assigns the end value outright, replacing sums from other
                // controllers; e.g. a summed 0.4 becomes an end value of 1.0.
                if (hasMolangRot) {
                    // Apply immediately without interpolation for molang
                    bone.setRotX((float) rotXPoint.animationEndValue());
                    bone.setRotY((float) rotYPoint.animationEndValue());
                    bone.setRotZ((float) rotZPoint.animationEndValue());

                } else {
                    // Standard interpolation for non-molang values
                    bone.setRotX((float) EasingType.lerpWithOverride(rotXPoint, easingType) + bone.getRotX());
                    bone.setRotY((float) EasingType.lerpWithOverride(rotYPoint, easingType) + bone.getRotY());
                    bone.setRotZ((float) EasingType.lerpWithOverride(rotZPoint, easingType) + bone.getRotZ());
                }

                snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                snapshot.startRotAnim();
                bone.markRotationAsChanged();
            }

            // Apply position
            if (posXPoint != null && posYPoint != null && posZPoint != null) {
                // Check if any keyframe contains molang expressions
                boolean hasMolangPos = isMolangKeyframe(posXPoint) || isMolangKeyframe(posYPoint) || isMolangKeyframe(posZPoint);

                if (hasMolangPos) {
                    // Apply immediately without interpolation for molang
                    bone.setPosX((float) posXPoint.animationEndValue());
                    bone.setPosY((float) posYPoint.animationEndValue());
                    bone.setPosZ((float) posZPoint.animationEndValue());
                } else {
                    // Standard interpolation for non-molang values
                    bone.setPosX((float) EasingType.lerpWithOverride(posXPoint, easingType) + bone.getPosX());
                    bone.setPosY((float) EasingType.lerpWithOverride(posYPoint, easingType) + bone.getPosY());
                    bone.setPosZ((float) EasingType.lerpWithOverride(posZPoint, easingType) + bone.getPosZ());
                }

                snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
                snapshot.startPosAnim();
                bone.markPositionAsChanged();
            }

            // Apply scale
            if (scaleXPoint != null && scaleYPoint != null && scaleZPoint != null) {
                // Check if any keyframe contains molang expressions
                boolean hasMolangScale = isMolangKeyframe(scaleXPoint) || isMolangKeyframe(scaleYPoint) || isMolangKeyframe(scaleZPoint);

                if (hasMolangScale) {
                    // Apply immediately without interpolation for molang
                    bone.setScaleX((float) scaleXPoint.animationEndValue());
                    bone.setScaleY((float) scaleYPoint.animationEndValue());
                    bone.setScaleZ((float) scaleZPoint.animationEndValue());
                } else {
                    // Standard interpolation for non-molang values
                    bone.setScaleX((float) EasingType.lerpWithOverride(scaleXPoint, easingType) * bone.getScaleX());
                    bone.setScaleY((float) EasingType.lerpWithOverride(scaleYPoint, easingType) * bone.getScaleY());
                    bone.setScaleZ((float) EasingType.lerpWithOverride(scaleZPoint, easingType) * bone.getScaleZ());
                }

                snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
                snapshot.startScaleAnim();
                bone.markScaleAsChanged();
            }
        }
    }

    @Unique
    private void applyBoneReset(T animatable, double animTime, Map<String, BoneSnapshot> boneSnapshots){
        // Reset here, after every controller has already seen the flag for this tick.
        this.reloadAnimations = false;

        // Transition the model back to the initial state
        double resetTickLength = animatable.getBoneResetTime();

        // Walks all registered bones; a channel is eased back only when no controller marked it
        // changed this tick.
        for (GeoBone bone : getRegisteredBones()) {
            BoneSnapshot snapshot = boneSnapshots.get(bone.getName());
            BoneSnapshot initialSnapshot = bone.getInitialSnapshot();

            if (!bone.hasRotationChanged()) {
                // A running rotation animation is stopped with the current time before the
                // fraction below reads the last reset tick.
                if (snapshot.isRotAnimInProgress()) {
                    snapshot.stopRotAnim(animTime);
                }

                // Fraction of the reset time elapsed since the last rotation reset, capped at 1;
                // e.g. reset time 10, last reset 100, now 105 gives 0.5, while now 115 gives 1.
                double percentageReset = Math.min((animTime - snapshot.getLastResetRotationTick()) / resetTickLength, 1);

                // Passes the fraction, the snapshot value and the initial value for each axis,
                // moving the bone back toward its initial state.
                bone.setRotX((float) class_3532.method_16436(percentageReset, snapshot.getRotX(), initialSnapshot.getRotX()));
                bone.setRotY((float) class_3532.method_16436(percentageReset, snapshot.getRotY(), initialSnapshot.getRotY()));
                bone.setRotZ((float) class_3532.method_16436(percentageReset, snapshot.getRotZ(), initialSnapshot.getRotZ()));

                // After the animation has fully returned to the initial state, stop animating
                if (percentageReset >= 1) {
                    // Once the fraction reaches 1 the snapshot takes on the bone's values.
                    snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                }
            }

            if (!bone.hasPositionChanged()) {
                if (snapshot.isPosAnimInProgress()) {
                    snapshot.stopPosAnim(animTime);
                }

                // Position uses its own last reset tick, so each channel eases back on its own
                // schedule.
                double percentageReset = Math.min((animTime - snapshot.getLastResetPositionTick()) / resetTickLength, 1);
                bone.setPosX((float) class_3532.method_16436(percentageReset, snapshot.getOffsetX(), initialSnapshot.getOffsetX()));
                bone.setPosY((float) class_3532.method_16436(percentageReset, snapshot.getOffsetY(), initialSnapshot.getOffsetY()));
                bone.setPosZ((float) class_3532.method_16436(percentageReset, snapshot.getOffsetZ(), initialSnapshot.getOffsetZ()));

                // After the animation has fully returned to the initial state, stop animating
                if (percentageReset >= 1) {
                    snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
                }
            }

            if (!bone.hasScaleChanged()) {
                if (snapshot.isScaleAnimInProgress()) {
                    snapshot.stopScaleAnim(animTime);
                }

                // Scale likewise has its own reset tick and fraction.
                double percentageReset = Math.min((animTime - snapshot.getLastResetScaleTick()) / resetTickLength, 1);

                bone.setScaleX((float) class_3532.method_16436(percentageReset, snapshot.getScaleX(), initialSnapshot.getScaleX()));
                bone.setScaleY((float) class_3532.method_16436(percentageReset, snapshot.getScaleY(), initialSnapshot.getScaleY()));
                bone.setScaleZ((float) class_3532.method_16436(percentageReset, snapshot.getScaleZ(), initialSnapshot.getScaleZ()));

                // After the animation has fully returned to the initial state, stop animating
                if (percentageReset >= 1) {
                    snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
                }
            }
        }
    }

    @Unique
    private boolean isMolangKeyframe(AnimationPoint point) {
        // A missing point or keyframe counts as constant.
        if (point == null) return false;

        // Molang means either the start or the end value is not a Constant; constants on both ends
        // mean ordinary interpolation.
        Keyframe<?> keyframe = point.keyFrame();
        if (keyframe == null) return false;

        // If either start or end value is not a constant number, it's a molang expression
        return !(keyframe.startValue() instanceof Constant) || !(keyframe.endValue() instanceof Constant);
    }
}
