// Stand-in for GeckoLib's software.bernie.geckolib.animation.Animation.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.BoneAnimation;

/**
 * A baked animation; the length is in ticks. Record-style accessors, but a non-final class: the
 * project casts it to an interface its mixin adds, which javac refuses for a (final) record.
 */
public class Animation {
    private final String name;
    private final double length;
    private final LoopType loopType;
    private final BoneAnimation[] boneAnimations;

    public Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {
        this.name = name;
        this.length = length;
        this.loopType = loopType;
        this.boneAnimations = boneAnimations;
    }

    public String name() {
        return this.name;
    }

    public double length() {
        return this.length;
    }

    public LoopType loopType() {
        return this.loopType;
    }

    public BoneAnimation[] boneAnimations() {
        return this.boneAnimations;
    }

    public enum LoopType {
        /** Use the loop type the animation file gives. */
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
