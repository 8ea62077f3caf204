/*
 * Gives GeckoLib's instanced cache, which holds one AnimatableManager, a way to drop that manager:
 * its snapshot cache and controllers are cleared, then the field is set to null.
 */
package me.calrotia.animorph.client.mixins.geo;

import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Mixin to implement the removeManagerForId method for the InstancedAnimatableInstanceCache class
 */
@Mixin(InstancedAnimatableInstanceCache.class)
public abstract class InstancedAnimatableInstanceCacheMixin extends AnimatableInstanceCache implements IAnimatableInstanceCache {
    @Shadow
    protected AnimatableManager<?> manager;

    public InstancedAnimatableInstanceCacheMixin(GeoAnimatable animatable) {
        super(animatable);
    }

    /**
     * The uniqueId is ignored since there is only the one manager. Afterwards the field is null,
     * so another call before a manager is stored again would dereference null.
     */
    @Override
    public void animorph$removeManagerForId(long uniqueId) {
        this.manager.clearSnapshotCache();
        this.manager.getAnimationControllers().clear();

        this.manager = null;
    }
}
