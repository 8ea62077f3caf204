// Stand-in for GeckoLib's software.bernie.geckolib.animation.keyframe.event.SoundKeyframeEvent.
package software.bernie.geckolib.animation.keyframe.event;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData;

/**
 * Unlike GeckoLib's event, it gives no controller or animation tick.
 */
public class SoundKeyframeEvent<T extends GeoAnimatable> {
    private final T animatable;
    private final SoundKeyframeData keyframeData;

    public SoundKeyframeEvent(T animatable, SoundKeyframeData keyframeData) {
        this.animatable = animatable;
        this.keyframeData = keyframeData;
    }

    public T getAnimatable() {
        return this.animatable;
    }

    public SoundKeyframeData getKeyframeData() {
        return this.keyframeData;
    }
}
