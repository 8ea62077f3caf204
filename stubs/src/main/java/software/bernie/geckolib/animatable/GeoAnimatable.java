// Stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoAnimatable.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.RenderUtil;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** Ticks a bone takes to ease back to its initial pose once no animation moves it. */
    default double getBoneResetTime() {
        return 1;
    }

    default double getTick(Object object) {
        return RenderUtil.getCurrentTick();
    }
}
