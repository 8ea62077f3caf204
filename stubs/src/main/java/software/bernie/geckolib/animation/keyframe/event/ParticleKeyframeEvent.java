// Stand-in for GeckoLib's software.bernie.geckolib.animation.keyframe.event.ParticleKeyframeEvent.
package software.bernie.geckolib.animation.keyframe.event;

import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * Carries only the animatable; GeckoLib's event also gives the controller and keyframe data.
 */
public class ParticleKeyframeEvent<T extends GeoAnimatable> {
    private final T animatable;

    public ParticleKeyframeEvent(T animatable) {
        this.animatable = animatable;
    }

    public T getAnimatable() {
        return this.animatable;
    }
}
