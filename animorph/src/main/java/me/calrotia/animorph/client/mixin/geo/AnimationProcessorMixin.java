/*
 * When the animated object is a player morph that replaces the default model, or an arm whose
 * player is one, GeckoLib's per-tick bone animation is swapped for a blended version. The HEAD
 * injection cancels the stock tick and runs blendedTickImpl. That method has every controller fill
 * its bone queues and resets each animated bone to its initial snapshot. It then applies the
 * queues in three passes: additive controllers, then override controllers, then the controller
 * named "idle" with absolute values. Bones that no pass marked as changed are eased back toward
 * their initial pose, and the change markers and first-tick flag are cleared last.
 */
package me.calrotia.animorph.client.mixin.geo;

import java.util.Collection;
import java.util.Map;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimatableManager;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.utils.ExternalUtils;

import net.minecraft.util.Mth;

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

/**
 * The unchecked suppression covers the casts of GeckoLib controllers to the generic
 * IAnimationController accessor throughout the class.
 */
@SuppressWarnings("unchecked")
@Mixin(value = AnimationProcessor.class, remap = false)
public abstract class AnimationProcessorMixin<T extends GeoAnimatable> {
    /**
     * When true, each controller is force-reset and its queues cleared at the start of the blended
     * tick. applyBoneReset sets it back to false, so the reload affects exactly one tick.
     */
    @Shadow(remap = false)
    public boolean reloadAnimations;
    /**
     * Bone lookup map handed to every controller's process call.
     */
    @Shadow(remap = false)
    @Final
    private Map<String, GeoBone> bones;
    @Shadow
    @Final
    private GeoModel<T> model;

    /**
     * Called at the very end of the blended tick, after applyBoneReset has read the change
     * markers, so this tick's markers never carry into the next tick.
     */
    @Shadow(remap = false)
    protected abstract void resetBoneTransformationMarkers();

    @Shadow(remap = false)
    public abstract Collection<GeoBone> getRegisteredBones();

    /**
     * Returns the snapshot map keyed by bone name; every apply pass and the reset step look
     * snapshots up in it by bone name.
     */
    @Shadow(remap = false)
    protected abstract Map<String, BoneSnapshot> updateBoneSnapshots(Map<String, BoneSnapshot> collection);

    /**
     * Cancelling at HEAD skips GeckoLib's whole method body. The blended path therefore does all
     * of the tick's bookkeeping itself, including clearing reloadAnimations and finishing the
     * first tick.
     */
    @Inject(method = "tickAnimation", at = @At("HEAD"), cancellable = true)
    private void tickAnimation(T animatable, GeoModel<T> model, AnimatableManager<T> manager, double animTime, AnimationState<T> state, boolean crashWhenCantFindBone, CallbackInfo ci) {
        if (this.animorph$shouldUseBlendedTick(animatable)) {
            ci.cancel();
            this.blendedTickImpl(animatable, model, manager, animTime, state, crashWhenCantFindBone);
        }
    }

    /**
     * True only in two cases: an IPlayerMorph whose replace-default-model flag is set, or an
     * IPlayerArm whose player is such a morph. Any other animatable, including an arm whose player
     * is not an IPlayerMorph, keeps the stock path.
     */
    @Unique
    private boolean animorph$shouldUseBlendedTick(T animatable) {
        if (animatable instanceof IPlayerMorph playerMorph) {
            return playerMorph.animorph$isReplaceDefaultModel();
        }
        if (animatable instanceof IPlayerArm arm) {
            return arm.animorph$getPlayer() instanceof IPlayerMorph morph && morph.animorph$isReplaceDefaultModel();
        }
        return false;
    }

    @Unique
    private void blendedTickImpl(T animatable, GeoModel<T> model, AnimatableManager<T> manager, double animTime, AnimationState<T> animationState, boolean crashWhenCantFindBone) {
        Map<String, BoneSnapshot> boneSnapshots = this.updateBoneSnapshots(manager.getBoneSnapshotCollection());
        AnimationController<T> molangController = null;
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            IAnimationController<T> controllerAccessor = (IAnimationController<T>) controller;

            if (this.reloadAnimations) {
                controller.forceAnimationReset();
                controller.getBoneAnimationQueues().clear();
            }

            // The per-animation override and variant mode are cleared before process on every
            // tick, so a value from an earlier tick does not persist unless set again during this
            // one.
            controllerAccessor.animorph$setIsJustStarting(manager.isFirstTick());
            controllerAccessor.animorph$setCurrentOverride(null);
            controllerAccessor.animorph$setCurrentVariantMode(null);
            animationState.withController(controller);

            // Locator bones are passed on only when that mod is loaded and a bones setter has been
            // registered; otherwise the step is skipped.
            if (this.animorph$isModLoaded("rainbow_particles") && AnimorphClient.getBonesSetter() != null) {
                ExternalUtils.setBonesWhichHasLocators(controller, this.getRegisteredBones());
            }

            // Fills this controller's bone animation queues with the points for the current
            // animation time; the later passes poll these queues.
            controller.process(model, animationState, this.bones, boneSnapshots, animTime, crashWhenCantFindBone);

            // The "idle" controller is applied last, with absolute values
            if (controller.getName().equalsIgnoreCase("idle")) {
                // If more than one controller is named "idle", the last one in iteration order
                // wins, and the earlier ones fall into the additive or override passes.
                molangController = controller;
            }

            // Reset animated bones to their initial state so controllers can be blended additively
            for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) {
                GeoBone bone = queue.bone();
                BoneSnapshot initialSnapshot = bone.getInitialSnapshot();

                // Each channel group is reset only when this controller queued at least one of its
                // three axes. Channels the controller does not animate keep their values, so
                // applyBoneReset can still ease them.
                if (!queue.rotationXQueue().isEmpty() || !queue.rotationYQueue().isEmpty() || !queue.rotationZQueue().isEmpty()) {
                    bone.setRotX(initialSnapshot.getRotX());
                    bone.setRotY(initialSnapshot.getRotY());
                    bone.setRotZ(initialSnapshot.getRotZ());
                }

                if (!queue.positionXQueue().isEmpty() || !queue.positionYQueue().isEmpty() || !queue.positionZQueue().isEmpty()) {
                    bone.setPosX(initialSnapshot.getOffsetX());
                    bone.setPosY(initialSnapshot.getOffsetY());
                    bone.setPosZ(initialSnapshot.getOffsetZ());
                }

                if (!queue.scaleXQueue().isEmpty() || !queue.scaleYQueue().isEmpty() || !queue.scaleZQueue().isEmpty()) {
                    bone.setScaleX(initialSnapshot.getScaleX());
                    bone.setScaleY(initialSnapshot.getScaleY());
                    bone.setScaleZ(initialSnapshot.getScaleZ());
                }
            }
        }

        // Additive pass. The idle controller and all effectively-override controllers are excluded
        // here and handled in their own later passes.
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            if (controller == molangController || this.animorph$isEffectivelyOverride(controller)) {
                continue;
            }
            this.applyControllerTransformations(controller, animatable, boneSnapshots);
        }

        // Override pass, run after the additive one so its values replace the additive result on
        // any axis it animates.
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            if (controller == molangController || !this.animorph$isEffectivelyOverride(controller)) {
                continue;
            }
            this.applyOverrideControllerTransformations(controller, animatable, boneSnapshots);
        }

        // The idle controller runs last, so its absolute values win over both earlier passes for
        // the axes it animates.
        if (molangController != null) {
            this.applyMolangControllerTransformations(molangController, animatable, boneSnapshots);
        }

        // applyBoneReset must run before resetBoneTransformationMarkers, because it decides which
        // bones to ease by reading the markers the passes just set.
        this.applyBoneReset(animatable, animTime, boneSnapshots);
        this.resetBoneTransformationMarkers();
        ((IAnimatableManager) manager).animorph$finishFirstTick();
    }

    @Unique
    private boolean animorph$isEffectivelyOverride(AnimationController<T> controller) {
        // A per-animation override value, when set, wins over the controller's own flag. For
        // example, an override controller whose current animation set false is blended additively
        // on this tick.
        IAnimationController<T> accessor = (IAnimationController<T>) controller;
        Boolean perAnimation = accessor.animorph$getCurrentOverride();
        return perAnimation != null ? perAnimation : accessor.animorph$isOverride();
    }

    @Unique
    private void applyControllerTransformations(AnimationController<T> controller, T animatable, Map<String, BoneSnapshot> boneSnapshots) {
        // The easing type is computed from the animatable on each call and used for every point
        // this controller applies in the pass.
        EasingType easingType = ((IAnimationController<T>) controller).animorph$getOverrideEasingTypeFunction().apply(animatable);

        for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) {
            GeoBone bone = queue.bone();
            BoneSnapshot snapshot = boneSnapshots.get(bone.getName());

            // Each poll removes the head of its queue, so one point per axis is consumed per tick.
            // An empty queue yields null and leaves that axis untouched.
            AnimationPoint rotX = queue.rotationXQueue().poll();
            AnimationPoint rotY = queue.rotationYQueue().poll();
            AnimationPoint rotZ = queue.rotationZQueue().poll();
            AnimationPoint posX = queue.positionXQueue().poll();
            AnimationPoint posY = queue.positionYQueue().poll();
            AnimationPoint posZ = queue.positionZQueue().poll();
            AnimationPoint scaleX = queue.scaleXQueue().poll();
            AnimationPoint scaleY = queue.scaleYQueue().poll();
            AnimationPoint scaleZ = queue.scaleZQueue().poll();

            if (rotX != null || rotY != null || rotZ != null) {
                // Rotation and position add onto the bone's current value, so controllers stack.
                // For example, a bone reset to initial rotX 0 gets 0.2 from one controller and 0.1
                // from the next, ending at 0.3.
                if (rotX != null) bone.setRotX((float) EasingType.lerpWithOverride(rotX, easingType) + bone.getRotX());
                if (rotY != null) bone.setRotY((float) EasingType.lerpWithOverride(rotY, easingType) + bone.getRotY());
                if (rotZ != null) bone.setRotZ((float) EasingType.lerpWithOverride(rotZ, easingType) + bone.getRotZ());
                // The snapshot takes the combined value and is flagged as animating. The changed
                // marker stops applyBoneReset from easing this channel back this tick.
                snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                snapshot.startRotAnim();
                bone.markRotationAsChanged();
            }

            if (posX != null || posY != null || posZ != null) {
                if (posX != null) bone.setPosX((float) EasingType.lerpWithOverride(posX, easingType) + bone.getPosX());
                if (posY != null) bone.setPosY((float) EasingType.lerpWithOverride(posY, easingType) + bone.getPosY());
                if (posZ != null) bone.setPosZ((float) EasingType.lerpWithOverride(posZ, easingType) + bone.getPosZ());
                snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
                snapshot.startPosAnim();
                bone.markPositionAsChanged();
            }

            if (scaleX != null || scaleY != null || scaleZ != null) {
                // Scale multiplies instead of adding, so 1.5 from one controller and 2.0 from
                // another on an initial scale of 1.0 gives 3.0.
                if (scaleX != null)
                    bone.setScaleX((float) EasingType.lerpWithOverride(scaleX, easingType) * bone.getScaleX());
                if (scaleY != null)
                    bone.setScaleY((float) EasingType.lerpWithOverride(scaleY, easingType) * bone.getScaleY());
                if (scaleZ != null)
                    bone.setScaleZ((float) EasingType.lerpWithOverride(scaleZ, easingType) * bone.getScaleZ());
                snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
                snapshot.startScaleAnim();
                bone.markScaleAsChanged();
            }
        }
    }

    @Unique
    private void applyOverrideControllerTransformations(AnimationController<T> controller, T animatable, Map<String, BoneSnapshot> boneSnapshots) {
        EasingType easingType = ((IAnimationController<T>) controller).animorph$getOverrideEasingTypeFunction().apply(animatable);

        for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) {
            GeoBone bone = queue.bone();
            BoneSnapshot snapshot = boneSnapshots.get(bone.getName());
            // Override values are anchored to the initial snapshot rather than the bone's current
            // value.
            BoneSnapshot initialSnapshot = bone.getInitialSnapshot();

            AnimationPoint rotX = queue.rotationXQueue().poll();
            AnimationPoint rotY = queue.rotationYQueue().poll();
            AnimationPoint rotZ = queue.rotationZQueue().poll();
            AnimationPoint posX = queue.positionXQueue().poll();
            AnimationPoint posY = queue.positionYQueue().poll();
            AnimationPoint posZ = queue.positionZQueue().poll();
            AnimationPoint scaleX = queue.scaleXQueue().poll();
            AnimationPoint scaleY = queue.scaleYQueue().poll();
            AnimationPoint scaleZ = queue.scaleZQueue().poll();

            // Override controllers replace previous values, relative to the initial snapshot
            if (rotX != null || rotY != null || rotZ != null) {
                // Only axes with a point are replaced. If the additive pass left rotX at 0.5 over
                // an initial 0 and the override point eases to 0.2, rotX becomes 0.2, while an
                // axis with no override point keeps its additive value.
                if (rotX != null) bone.setRotX((float) EasingType.lerpWithOverride(rotX, easingType) + initialSnapshot.getRotX());
                if (rotY != null) bone.setRotY((float) EasingType.lerpWithOverride(rotY, easingType) + initialSnapshot.getRotY());
                if (rotZ != null) bone.setRotZ((float) EasingType.lerpWithOverride(rotZ, easingType) + initialSnapshot.getRotZ());
                snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                snapshot.startRotAnim();
                bone.markRotationAsChanged();
            }

            if (posX != null || posY != null || posZ != null) {
                if (posX != null) bone.setPosX((float) EasingType.lerpWithOverride(posX, easingType) + initialSnapshot.getOffsetX());
                if (posY != null) bone.setPosY((float) EasingType.lerpWithOverride(posY, easingType) + initialSnapshot.getOffsetY());
                if (posZ != null) bone.setPosZ((float) EasingType.lerpWithOverride(posZ, easingType) + initialSnapshot.getOffsetZ());
                snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
                snapshot.startPosAnim();
                bone.markPositionAsChanged();
            }

            if (scaleX != null || scaleY != null || scaleZ != null) {
                if (scaleX != null)
                    bone.setScaleX((float) EasingType.lerpWithOverride(scaleX, easingType) * initialSnapshot.getScaleX());
                if (scaleY != null)
                    bone.setScaleY((float) EasingType.lerpWithOverride(scaleY, easingType) * initialSnapshot.getScaleY());
                if (scaleZ != null)
                    bone.setScaleZ((float) EasingType.lerpWithOverride(scaleZ, easingType) * initialSnapshot.getScaleZ());
                snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
                snapshot.startScaleAnim();
                bone.markScaleAsChanged();
            }
        }
    }

    @Unique
    private void applyMolangControllerTransformations(AnimationController<T> controller, T animatable, Map<String, BoneSnapshot> boneSnapshots) {
        EasingType easingType = ((IAnimationController<T>) controller).animorph$getOverrideEasingTypeFunction().apply(animatable);

        for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) {
            GeoBone bone = queue.bone();
            BoneSnapshot snapshot = boneSnapshots.get(bone.getName());

            // Bones with no snapshot are skipped before polling, so their queued points are not
            // consumed by this pass.
            if (snapshot == null) continue;

            AnimationPoint rotX = queue.rotationXQueue().poll();
            AnimationPoint rotY = queue.rotationYQueue().poll();
            AnimationPoint rotZ = queue.rotationZQueue().poll();
            AnimationPoint posX = queue.positionXQueue().poll();
            AnimationPoint posY = queue.positionYQueue().poll();
            AnimationPoint posZ = queue.positionZQueue().poll();
            AnimationPoint scaleX = queue.scaleXQueue().poll();
            AnimationPoint scaleY = queue.scaleYQueue().poll();
            AnimationPoint scaleZ = queue.scaleZQueue().poll();

            // Values are set directly from the keyframe end value, without interpolation
            if (rotX != null || rotY != null || rotZ != null) {
                // No easing or initial offset is applied. An end value of 0.3 sets rotX to exactly
                // 0.3, whatever the earlier passes produced.
                if (rotX != null) bone.setRotX((float) rotX.animationEndValue());
                if (rotY != null) bone.setRotY((float) rotY.animationEndValue());
                if (rotZ != null) bone.setRotZ((float) rotZ.animationEndValue());
                snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                snapshot.startRotAnim();
                bone.markRotationAsChanged();
            }

            if (posX != null || posY != null || posZ != null) {
                if (posX != null) bone.setPosX((float) posX.animationEndValue());
                if (posY != null) bone.setPosY((float) posY.animationEndValue());
                if (posZ != null) bone.setPosZ((float) posZ.animationEndValue());
                snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
                snapshot.startPosAnim();
                bone.markPositionAsChanged();
            }

            if (scaleX != null || scaleY != null || scaleZ != null) {
                if (scaleX != null) bone.setScaleX((float) scaleX.animationEndValue());
                if (scaleY != null) bone.setScaleY((float) scaleY.animationEndValue());
                if (scaleZ != null) bone.setScaleZ((float) scaleZ.animationEndValue());
                snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
                snapshot.startScaleAnim();
                bone.markScaleAsChanged();
            }
        }
    }

    @Unique
    private void applyBoneReset(T animatable, double animTime, Map<String, BoneSnapshot> boneSnapshots) {
        this.reloadAnimations = false;
        // Used as the divisor for reset progress: the number of ticks over which an untouched
        // channel returns to its initial value.
        double resetTime = animatable.getBoneResetTime();

        // Bones not touched by any controller this tick are eased back to their initial state
        for (GeoBone bone : this.getRegisteredBones()) {
            BoneSnapshot snapshot = boneSnapshots.get(bone.getName());
            BoneSnapshot initialSnapshot = bone.getInitialSnapshot();

            // Only channels that no pass marked as changed this tick are eased. stopRotAnim is
            // called only on the first such tick after an animation, while the snapshot still
            // reports it in progress.
            if (!bone.hasRotationChanged()) {
                if (snapshot.isRotAnimInProgress()) {
                    snapshot.stopRotAnim(animTime);
                }
                // Progress is the time since the snapshot's last reset tick over resetTime, capped
                // at 1. With resetTime 4 and 2 ticks elapsed, progress is 0.5 and the bone sits
                // halfway between the snapshot value and the initial value.
                double progress = Math.min((animTime - snapshot.getLastResetRotationTick()) / resetTime, 1.0);
                bone.setRotX((float) Mth.lerp(progress, snapshot.getRotX(), initialSnapshot.getRotX()));
                bone.setRotY((float) Mth.lerp(progress, snapshot.getRotY(), initialSnapshot.getRotY()));
                bone.setRotZ((float) Mth.lerp(progress, snapshot.getRotZ(), initialSnapshot.getRotZ()));
                // Once fully reset, the snapshot is overwritten with the bone's now-initial
                // rotation, so later reset ticks interpolate from the initial value.
                if (progress >= 1.0) {
                    snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                }
            }
            if (!bone.hasPositionChanged()) {
                if (snapshot.isPosAnimInProgress()) {
                    snapshot.stopPosAnim(animTime);
                }
                // Same reset scheme as rotation, for position, measured from the snapshot's last
                // position reset tick.
                double progress = Math.min((animTime - snapshot.getLastResetPositionTick()) / resetTime, 1.0);
                bone.setPosX((float) Mth.lerp(progress, snapshot.getOffsetX(), initialSnapshot.getOffsetX()));
                bone.setPosY((float) Mth.lerp(progress, snapshot.getOffsetY(), initialSnapshot.getOffsetY()));
                bone.setPosZ((float) Mth.lerp(progress, snapshot.getOffsetZ(), initialSnapshot.getOffsetZ()));
                if (progress >= 1.0) {
                    snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
                }
            }
            if (!bone.hasScaleChanged()) {
                if (snapshot.isScaleAnimInProgress()) {
                    snapshot.stopScaleAnim(animTime);
                }
                // Same reset scheme for scale, measured from the snapshot's last scale reset tick.
                double progress = Math.min((animTime - snapshot.getLastResetScaleTick()) / resetTime, 1.0);
                bone.setScaleX((float) Mth.lerp(progress, snapshot.getScaleX(), initialSnapshot.getScaleX()));
                bone.setScaleY((float) Mth.lerp(progress, snapshot.getScaleY(), initialSnapshot.getScaleY()));
                bone.setScaleZ((float) Mth.lerp(progress, snapshot.getScaleZ(), initialSnapshot.getScaleZ()));
                if (progress >= 1.0) {
                    snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
                }
            }
        }
    }

    @Unique
    private static boolean animorph$isModLoaded(String modId) {
        // Delegates the mod check to AnimorphBase for the locator-bone step in blendedTickImpl.
        return AnimorphBase.isModLoaded(modId);
    }

    @SuppressWarnings("unused")
    @Unique
    private boolean animorph$isMolangKeyframe(AnimationPoint point) {
        // True when the point's keyframe has a start or end value that is not a Constant. A null
        // point or a null keyframe gives false.
        if (point == null) return false;
        Keyframe<?> keyframe = point.keyFrame();
        if (keyframe == null) return false;
        return !(keyframe.startValue() instanceof Constant) || !(keyframe.endValue() instanceof Constant);
    }
}
