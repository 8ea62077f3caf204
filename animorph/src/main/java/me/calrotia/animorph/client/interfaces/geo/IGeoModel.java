package me.calrotia.animorph.client.interfaces.geo;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Interface for accessing the state of geometric models in the geometric animation system.
 * <p>
 * IGeoModel exposes the animation processor, the current baked model and the animation time.
 */
public interface IGeoModel<T extends GeoAnimatable> {

    /**
     * Each set method pairs with the get method below it. The animation time is a double, like the
     * tick values in IAnimationController.
     */
    AnimationProcessor<T> animorph$getAnimationProcessor();

    void animorph$setCurrentModel(BakedGeoModel model);

    BakedGeoModel animorph$getCurrentModel();

    void animorph$setAnimTime(double animTime);

    double animorph$getAnimTime();
}
