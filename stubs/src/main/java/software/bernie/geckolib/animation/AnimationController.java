// Stand-in for GeckoLib's software.bernie.geckolib.animation.AnimationController.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.AnimationPoint;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.event.ParticleKeyframeEvent;
import software.bernie.geckolib.animation.keyframe.event.SoundKeyframeEvent;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.model.GeoModel;

/**
 * Asks its state handler each tick what to play, keeps the queue of animations built from the
 * requested {@link RawAnimation} and, while running, queues for every animated bone the keyframe
 * point it is at. The {@link AnimationProcessor} (or a mixin replacing its tick) applies the points.
 * A transition waits {@code transitionLength} ticks before the animation runs; it does not blend.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, BoneAnimationQueue> boneAnimationQueues = new LinkedHashMap<>();
    protected Queue<AnimationProcessor.QueuedAnimation> animationQueue = new LinkedList<>();
    protected boolean isJustStarting = false;
    protected boolean needsAnimationReload = false;
    protected boolean shouldResetTick = false;
    protected RawAnimation currentRawAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected State animationState = State.STOPPED;
    protected double tickOffset;
    protected double transitionLength;
    /**
     * Fixed at 1 with no setter in this stub, so getAnimationSpeed always gives 1 and adjustTick
     * never scales the tick; GeckoLib lets a speed or speed handler be set.
     */
    protected final Function<T, Double> animationSpeedModifier = animatable -> 1d;
    /**
     * This stub has no setter for this, so it always gives null and each point eases by its
     * keyframe's own easing; GeckoLib lets an override easing be set.
     */
    protected Function<T, EasingType> overrideEasingTypeFunction = animatable -> null;
    /**
     * The sound and particle handlers are stored but never called in this stub; GeckoLib calls
     * them when the animation reaches a sound or particle keyframe.
     */
    protected SoundKeyframeHandler<T> soundKeyframeHandler;
    protected ParticleKeyframeHandler<T> particleKeyframeHandler;
    private GeoModel<T> lastModel;
    private Map<String, GeoBone> bones = Map.of();

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return this.name;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public AnimationController<T> setSoundKeyframeHandler(SoundKeyframeHandler<T> soundHandler) {
        this.soundKeyframeHandler = soundHandler;
        return this;
    }

    public AnimationController<T> setParticleKeyframeHandler(ParticleKeyframeHandler<T> particleHandler) {
        this.particleKeyframeHandler = particleHandler;
        return this;
    }

    public double getAnimationSpeed() {
        return this.animationSpeedModifier.apply(this.animatable);
    }

    public State getAnimationState() {
        return this.animationState;
    }

    public RawAnimation getCurrentRawAnimation() {
        return this.currentRawAnimation;
    }

    public AnimationProcessor.QueuedAnimation getCurrentAnimation() {
        return this.currentAnimation;
    }

    public Map<String, BoneAnimationQueue> getBoneAnimationQueues() {
        return this.boneAnimationQueues;
    }

    /** True once the requested animations have all played through. */
    public boolean hasAnimationFinished() {
        return this.currentRawAnimation != null && this.animationState == State.STOPPED;
    }

    /** Makes the next {@link #setAnimation} rebuild its queue even for the same animation. */
    public void forceAnimationReset() {
        this.needsAnimationReload = true;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            this.animationState = State.STOPPED;
            return;
        }
        if (!this.needsAnimationReload && rawAnimation.equals(this.currentRawAnimation))
            return;

        Queue<AnimationProcessor.QueuedAnimation> queue = this.lastModel == null ? null
                : this.lastModel.getAnimationProcessor().buildAnimationQueue(this.animatable, rawAnimation);
        if (queue == null || queue.isEmpty()) {
            this.animationState = State.STOPPED;
            return;
        }
        this.animationQueue = queue;
        this.currentRawAnimation = rawAnimation;
        this.currentAnimation = this.animationQueue.poll();
        this.needsAnimationReload = false;
        this.shouldResetTick = true;
        this.animationState = this.isJustStarting || this.transitionLength <= 0 ? State.RUNNING : State.TRANSITIONING;
        resetEventKeyFrames();
    }

    /**
     * The snapshots argument is ignored in this stub; GeckoLib uses the snapshots as the pose a
     * transition starts from.
     */
    public void process(GeoModel<T> model, AnimationState<T> state, Map<String, GeoBone> bones, Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
        this.lastModel = model;
        this.bones = bones;

        if (this.stateHandler.handle(state) == PlayState.STOP) {
            // Stopped by the handler: asking for the same animation later starts it again.
            this.animationState = State.STOPPED;
            this.needsAnimationReload = true;
            return;
        }
        if (this.animationState == State.STOPPED || this.currentAnimation == null)
            return;

        double adjustedTick = adjustTick(seekTime);

        if (this.animationState == State.TRANSITIONING) {
            if (adjustedTick < this.transitionLength)
                return;
            this.animationState = State.RUNNING;
            this.shouldResetTick = true;
            adjustedTick = adjustTick(seekTime);
        }
        processCurrentAnimation(adjustedTick, seekTime, crashWhenCantFindBone);
    }

    protected void processCurrentAnimation(double adjustedTick, double seekTime, boolean crashWhenCantFindBone) {
        Animation animation = this.currentAnimation.animation();

        if (adjustedTick >= animation.length()) {
            Animation.LoopType loopType = this.currentAnimation.loopType();
            if (loopType == Animation.LoopType.LOOP) {
                this.shouldResetTick = true;
                adjustedTick = adjustTick(seekTime);
                resetEventKeyFrames();
            } else if (loopType == Animation.LoopType.HOLD_ON_LAST_FRAME) {
                adjustedTick = animation.length();
            } else {
                AnimationProcessor.QueuedAnimation next = this.animationQueue.poll();
                if (next == null) {
                    this.animationState = State.STOPPED;
                    return;
                }
                this.currentAnimation = next;
                animation = next.animation();
                this.shouldResetTick = true;
                adjustedTick = adjustTick(seekTime);
                resetEventKeyFrames();
            }
        }

        for (BoneAnimation boneAnimation : animation.boneAnimations()) {
            GeoBone bone = this.bones.get(boneAnimation.boneName());
            if (bone == null) {
                if (crashWhenCantFindBone)
                    throw new IllegalStateException("Could not find bone: " + boneAnimation.boneName());
                continue;
            }
            BoneAnimationQueue queue = this.boneAnimationQueues.computeIfAbsent(bone.getName(), key -> new BoneAnimationQueue(bone));
            queuePoint(queue.rotationXQueue(), boneAnimation.rotationKeyFrames().xKeyframes(), adjustedTick);
            queuePoint(queue.rotationYQueue(), boneAnimation.rotationKeyFrames().yKeyframes(), adjustedTick);
            queuePoint(queue.rotationZQueue(), boneAnimation.rotationKeyFrames().zKeyframes(), adjustedTick);
            queuePoint(queue.positionXQueue(), boneAnimation.positionKeyFrames().xKeyframes(), adjustedTick);
            queuePoint(queue.positionYQueue(), boneAnimation.positionKeyFrames().yKeyframes(), adjustedTick);
            queuePoint(queue.positionZQueue(), boneAnimation.positionKeyFrames().zKeyframes(), adjustedTick);
            queuePoint(queue.scaleXQueue(), boneAnimation.scaleKeyFrames().xKeyframes(), adjustedTick);
            queuePoint(queue.scaleYQueue(), boneAnimation.scaleKeyFrames().yKeyframes(), adjustedTick);
            queuePoint(queue.scaleZQueue(), boneAnimation.scaleKeyFrames().zKeyframes(), adjustedTick);
        }
    }

    /** Queues the point of the keyframe that {@code tick} falls in (the last one past the end). */
    private static void queuePoint(Queue<AnimationPoint> queue, List<Keyframe<MathValue>> keyframes, double tick) {
        double start = 0;
        for (int i = 0; i < keyframes.size(); i++) {
            Keyframe<MathValue> keyframe = keyframes.get(i);
            if (tick < start + keyframe.length() || i == keyframes.size() - 1) {
                queue.add(new AnimationPoint(keyframe, Math.min(tick - start, keyframe.length()), keyframe.length(),
                        keyframe.startValue().get(), keyframe.endValue().get()));
                return;
            }
            start += keyframe.length();
        }
    }

    /** Ticks since the current animation (or transition) started, scaled by the speed. */
    protected double adjustTick(double tick) {
        if (!this.shouldResetTick)
            return this.animationSpeedModifier.apply(this.animatable) * Math.max(tick - this.tickOffset, 0);
        if (this.animationState != State.STOPPED)
            this.tickOffset = tick;
        this.shouldResetTick = false;
        return 0;
    }

    // Event keyframes (sound, particle) are not read from animation files by this stand-in, so
    // there is no played-keyframe record to clear.
    protected void resetEventKeyFrames() {}

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    @FunctionalInterface
    public interface SoundKeyframeHandler<A extends GeoAnimatable> {
        void handle(SoundKeyframeEvent<A> event);
    }

    @FunctionalInterface
    public interface ParticleKeyframeHandler<A extends GeoAnimatable> {
        void handle(ParticleKeyframeEvent<A> event);
    }

    /**
     * This stub has no PAUSED state; GeckoLib's controller has one.
     */
    public enum State {
        RUNNING,
        TRANSITIONING,
        STOPPED
    }
}
