/*
 * Exposes GeckoLib GeoModel's private animation processor, current baked model and animation time
 * through IGeoModel. Other code can then read them and replace the current model or time directly.
 */
package me.calrotia.animorph.client.mixin.geo;

import me.calrotia.animorph.client.interfaces.geo.IGeoModel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

@Mixin(value = GeoModel.class, remap = false)
public abstract class GeoModelMixin<T extends GeoAnimatable> implements IGeoModel<T> {

    @Shadow @Final private AnimationProcessor<T> processor;

    @Shadow private BakedGeoModel currentModel;

    @Shadow private double animTime;

    @Override
    public AnimationProcessor<T> animorph$getAnimationProcessor() {
        return this.processor;
    }

    @Override
    public BakedGeoModel animorph$getCurrentModel() {
        return this.currentModel;
    }

    /**
     * Writes the shadowed field directly; nothing else on the model is updated by this call.
     */
    @Override
    public void animorph$setCurrentModel(BakedGeoModel model) {
        this.currentModel = model;
    }

    /**
     * Overwrites the stored animation time without any other side effect here.
     */
    @Override
    public void animorph$setAnimTime(double animTime) {
        this.animTime = animTime;
    }

    @Override
    public double animorph$getAnimTime() {
        return this.animTime;
    }
}
