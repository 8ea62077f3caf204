/*
 * Adds a removal hook to GeckoLib's per-instance animation cache, which holds a single manager
 * field.
 */
package me.calrotia.animorph.client.mixin.geo;

import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

@Mixin(value = InstancedAnimatableInstanceCache.class, remap = false)
public abstract class InstancedAnimatableInstanceCacheMixin extends AnimatableInstanceCache implements IAnimatableInstanceCache {

    @Shadow
    protected AnimatableManager<?> manager;

    public InstancedAnimatableInstanceCacheMixin(GeoAnimatable animatable) {
        super(animatable);
    }

    /**
     * The uniqueId argument is not read. The one manager has its snapshot cache and controller map
     * emptied, then the field is set to null, so later reads of the field through this cache see
     * null.
     */
    @Override
    public void animorph$removeManagerForId(long uniqueId) {
        this.manager.clearSnapshotCache();
        this.manager.getAnimationControllers().clear();
        this.manager = null;
    }

}
