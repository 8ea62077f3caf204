/*
 * Exposes GeckoLib GeoModel's private animation processor, current baked model and animation time
 * through IGeoModel accessors. ArmModel relies on these to swap in its trimmed baked model: it
 * sets the processor's active model and then the current model, and getCurrentBakedModel reads the
 * current model back.
 */
package me.calrotia.animorph.client.mixins.geo;

import me.calrotia.animorph.client.interfaces.geo.IGeoModel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

/**
 * Custom mixin to set active models and animation states to the GeoModel class
 *
 * @param <T> animatable type
 */
@Mixin(value = GeoModel.class, remap = false)
public abstract class GeoModelMixin<T extends GeoAnimatable> implements IGeoModel<T> {
    @Shadow
    @Final
    private AnimationProcessor<T> processor;

    @Shadow
    private BakedGeoModel currentModel;

    @Shadow
    private double animTime;

    @Override
    public AnimationProcessor<T> animorph$getAnimationProcessor() {
        return processor;
    }

    @Override
    public BakedGeoModel animorph$getCurrentModel() {
        return currentModel;
    }

    @Override
    public void animorph$setCurrentModel(BakedGeoModel model) {
        // Replaces the stored reference directly, so animorph$getCurrentModel returns this model
        // until the next call.
        this.currentModel = model;
    }

    @Override
    public void animorph$setAnimTime(double animTime) {
        this.animTime = animTime;
    }

    @Override
    public double animorph$getAnimTime() {
        return animTime;
    }
}
