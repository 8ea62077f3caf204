// Stand-in for GeckoLib's software.bernie.geckolib.util.GeckoLibUtil.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    /** A replaced entity animates every entity it stands for, so it gets one manager per id. */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return animatable instanceof GeoReplacedEntity
                ? new SingletonAnimatableInstanceCache(animatable)
                : new InstancedAnimatableInstanceCache(animatable);
    }
}
