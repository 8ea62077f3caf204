// Stand-in for GeckoLib's software.bernie.geckolib.animation.EasingType.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.AnimationPoint;

/**
 * Maps the linear progress (0 to 1) through a keyframe to the eased progress.
 */
@FunctionalInterface
public interface EasingType {
    EasingType LINEAR = progress -> progress;

    double ease(double progress);

    /** The point's value at its current tick, eased by {@code override}, or by the keyframe's own easing when null. */
    static double lerpWithOverride(AnimationPoint point, EasingType override) {
        EasingType easing = override;
        if (easing == null)
            easing = point.keyFrame() == null ? LINEAR : point.keyFrame().easingType();
        if (point.currentTick() >= point.transitionLength())
            return point.animationEndValue();
        double progress = easing.ease(point.currentTick() / point.transitionLength());
        return point.animationStartValue() + progress * (point.animationEndValue() - point.animationStartValue());
    }
}
