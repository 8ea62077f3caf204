// Stand-in for GeckoLib's software.bernie.geckolib.animatable.instance.AnimatableInstanceCache.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

public abstract class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    // Raw, as callers both cast the result to a parameterized manager and pass it where one is
    // expected.
    @SuppressWarnings("rawtypes")
    public abstract AnimatableManager getManagerForId(long uniqueId);
}
