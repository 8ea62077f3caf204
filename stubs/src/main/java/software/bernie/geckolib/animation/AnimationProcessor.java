// Stand-in for GeckoLib's software.bernie.geckolib.animation.AnimationProcessor.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.AnimationPoint;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Holds the bones of a model's active baked model by name and, each tick, runs the manager's
 * controllers and applies the points they queued to the bones.
 */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    private final GeoModel<T> model;
    public boolean reloadAnimations = false;

    public AnimationProcessor(GeoModel<T> model) {
        this.model = model;
    }

    /** The animations a raw animation asks for, or null if the model lacks one of them. */
    public Queue<QueuedAnimation> buildAnimationQueue(T animatable, RawAnimation rawAnimation) {
        Queue<QueuedAnimation> queue = new LinkedList<>();
        for (RawAnimation.Stage stage : rawAnimation.getAnimationStages()) {
            Animation animation = this.model.getAnimation(animatable, stage.animationName());
            if (animation == null)
                return null;
            queue.add(new QueuedAnimation(animation, stage.loopType() == Animation.LoopType.DEFAULT ? animation.loopType() : stage.loopType()));
        }
        return queue;
    }

    /**
     * Processes every controller, sets each queued channel relative to the bone's initial pose
     * (rotation and position added, scale multiplied), and puts channels no controller moved back
     * to the initial pose.
     */
    public void tickAnimation(T animatable, GeoModel<T> model, AnimatableManager<T> animatableManager, double animTime, AnimationState<T> state, boolean crashWhenCantFindBone) {
        Map<String, BoneSnapshot> snapshots = updateBoneSnapshots(animatableManager.getBoneSnapshotCollection());

        for (AnimationController<T> controller : animatableManager.getAnimationControllers().values()) {
            if (this.reloadAnimations) {
                controller.forceAnimationReset();
                controller.getBoneAnimationQueues().clear();
            }
            controller.isJustStarting = animatableManager.isFirstTick();
            state.withController(controller);
            controller.process(model, state, this.bones, snapshots, animTime, crashWhenCantFindBone);

            EasingType easing = controller.overrideEasingTypeFunction.apply(animatable);
            for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) {
                GeoBone bone = queue.bone();
                BoneSnapshot initial = bone.getInitialSnapshot();
                BoneSnapshot snapshot = snapshots.get(bone.getName());
                AnimationPoint rotX = queue.rotationXQueue().poll();
                AnimationPoint rotY = queue.rotationYQueue().poll();
                AnimationPoint rotZ = queue.rotationZQueue().poll();
                AnimationPoint posX = queue.positionXQueue().poll();
                AnimationPoint posY = queue.positionYQueue().poll();
                AnimationPoint posZ = queue.positionZQueue().poll();
                AnimationPoint scaleX = queue.scaleXQueue().poll();
                AnimationPoint scaleY = queue.scaleYQueue().poll();
                AnimationPoint scaleZ = queue.scaleZQueue().poll();

                if (rotX != null && rotY != null && rotZ != null) {
                    bone.updateRotation((float) EasingType.lerpWithOverride(rotX, easing) + initial.getRotX(),
                            (float) EasingType.lerpWithOverride(rotY, easing) + initial.getRotY(),
                            (float) EasingType.lerpWithOverride(rotZ, easing) + initial.getRotZ());
                    snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                    snapshot.startRotAnim();
                }
                if (posX != null && posY != null && posZ != null) {
                    bone.updatePosition((float) EasingType.lerpWithOverride(posX, easing) + initial.getOffsetX(),
                            (float) EasingType.lerpWithOverride(posY, easing) + initial.getOffsetY(),
                            (float) EasingType.lerpWithOverride(posZ, easing) + initial.getOffsetZ());
                    snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
                    snapshot.startPosAnim();
                }
                if (scaleX != null && scaleY != null && scaleZ != null) {
                    bone.updateScale((float) EasingType.lerpWithOverride(scaleX, easing) * initial.getScaleX(),
                            (float) EasingType.lerpWithOverride(scaleY, easing) * initial.getScaleY(),
                            (float) EasingType.lerpWithOverride(scaleZ, easing) * initial.getScaleZ());
                    snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
                    snapshot.startScaleAnim();
                }
            }
        }
        this.reloadAnimations = false;

        for (GeoBone bone : getRegisteredBones()) {
            BoneSnapshot initial = bone.getInitialSnapshot();
            BoneSnapshot snapshot = snapshots.get(bone.getName());
            // An unanimated channel snaps straight back to the initial pose in this stub; GeckoLib
            // eases it back over a reset length, counted from the tick the stop call records.
            if (!bone.hasRotationChanged()) {
                if (snapshot.isRotAnimInProgress())
                    snapshot.stopRotAnim(animTime);
                bone.updateRotation(initial.getRotX(), initial.getRotY(), initial.getRotZ());
            }
            if (!bone.hasPositionChanged()) {
                if (snapshot.isPosAnimInProgress())
                    snapshot.stopPosAnim(animTime);
                bone.updatePosition(initial.getOffsetX(), initial.getOffsetY(), initial.getOffsetZ());
            }
            if (!bone.hasScaleChanged()) {
                if (snapshot.isScaleAnimInProgress())
                    snapshot.stopScaleAnim(animTime);
                bone.updateScale(initial.getScaleX(), initial.getScaleY(), initial.getScaleZ());
            }
        }
        resetBoneTransformationMarkers();
        animatableManager.finishFirstTick();
    }

    protected void resetBoneTransformationMarkers() {
        getRegisteredBones().forEach(GeoBone::resetStateChanges);
    }

    /** Adds a snapshot of the current pose for every registered bone that has none yet. */
    protected Map<String, BoneSnapshot> updateBoneSnapshots(Map<String, BoneSnapshot> snapshots) {
        for (GeoBone bone : getRegisteredBones())
            snapshots.computeIfAbsent(bone.getName(), name -> new BoneSnapshot(bone));
        return snapshots;
    }

    public GeoBone getBone(String boneName) {
        return this.bones.get(boneName);
    }

    private void registerGeoBone(GeoBone bone) {
        bone.saveInitialSnapshot();
        this.bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones())
            registerGeoBone(child);
    }

    /** Makes the given model's bones the ones this processor animates. */
    public void setActiveModel(BakedGeoModel model) {
        this.bones.clear();
        for (GeoBone bone : model.topLevelBones())
            registerGeoBone(bone);
    }

    public Collection<GeoBone> getRegisteredBones() {
        return this.bones.values();
    }

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {}
}
