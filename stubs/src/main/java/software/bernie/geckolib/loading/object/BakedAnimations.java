// Stand-in for GeckoLib's software.bernie.geckolib.loading.object.BakedAnimations.
package software.bernie.geckolib.loading.object;

import java.util.Map;

import software.bernie.geckolib.animation.Animation;

/**
 * The animations of one animation file by name, in file order.
 */
public record BakedAnimations(Map<String, Animation> animations) {
    public Animation getAnimation(String name) {
        return this.animations.get(name);
    }
}
