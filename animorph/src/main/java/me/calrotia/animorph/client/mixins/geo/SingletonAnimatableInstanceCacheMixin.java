/*
 * Lets GeckoLib's singleton cache, which keeps one AnimatableManager per unique id in a map, drop
 * the manager for a single id after clearing its snapshot cache and animation controllers.
 */
package me.calrotia.animorph.client.mixins.geo;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Mixin to implement the removeManagerForId method for the SingletonAnimatableInstanceCache class
 */
@Mixin(SingletonAnimatableInstanceCache.class)
public abstract class SingletonAnimatableInstanceCacheMixin extends AnimatableInstanceCache implements IAnimatableInstanceCache {
    @Shadow
    @Final
    protected Long2ObjectMap<AnimatableManager<?>> managers;

    /**
     * Shadowing the target's lookup lets the removal go through the cache's own getManagerForId
     * rather than reading the map directly.
     */
    @Override
    @Shadow
    public abstract AnimatableManager<?> getManagerForId(long uniqueId);

    public SingletonAnimatableInstanceCacheMixin(GeoAnimatable animatable) {
        super(animatable);
    }

    @Override
    public void animorph$removeManagerForId(long uniqueId) {
        AnimatableManager<?> manager = this.getManagerForId(uniqueId);
        if (manager != null) {
            manager.clearSnapshotCache();
            manager.getAnimationControllers().clear();
        }
        // Runs even when the lookup gave null, so the id's map entry is removed in every case;
        // removing an absent id leaves the map unchanged.
        this.managers.remove(uniqueId);
    }
}
