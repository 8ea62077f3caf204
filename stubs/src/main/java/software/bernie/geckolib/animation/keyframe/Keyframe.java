// Stand-in for GeckoLib's software.bernie.geckolib.animation.keyframe.Keyframe.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.loading.math.MathValue;

/**
 * One segment of a channel: from the start value to the end value over {@code length} ticks.
 */
public record Keyframe<T extends MathValue>(double length, T startValue, T endValue, EasingType easingType) {}
