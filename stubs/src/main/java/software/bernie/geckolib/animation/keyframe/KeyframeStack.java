// Stand-in for GeckoLib's software.bernie.geckolib.animation.keyframe.KeyframeStack.
package software.bernie.geckolib.animation.keyframe;

import java.util.List;

public record KeyframeStack<T extends Keyframe<?>>(List<T> xKeyframes, List<T> yKeyframes, List<T> zKeyframes) {}
