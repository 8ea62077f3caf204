// Stand-in for GeckoLib's software.bernie.geckolib.animation.keyframe.AnimationPoint.
package software.bernie.geckolib.animation.keyframe;

/**
 * A channel value to apply this tick: where it is between the start and end values of a keyframe.
 */
public record AnimationPoint(Keyframe<?> keyFrame, double currentTick, double transitionLength, double animationStartValue, double animationEndValue) {}
