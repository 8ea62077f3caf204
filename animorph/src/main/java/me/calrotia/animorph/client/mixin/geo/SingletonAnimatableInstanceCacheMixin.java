/*
 * Adds a removal hook to GeckoLib's singleton-animatable cache, which keeps AnimatableManagers
 * keyed by unique id in the managers map. Removal empties the matching manager's cached snapshots
 * and controllers, then drops its map entry. A later lookup for that id therefore no longer
 * returns the old manager.
 */
package me.calrotia.animorph.client.mixin.geo;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

@Mixin(value = SingletonAnimatableInstanceCache.class, remap = false)
public abstract class SingletonAnimatableInstanceCacheMixin extends AnimatableInstanceCache implements IAnimatableInstanceCache {


    /**
     * Shadowed so this mixin can call the target class's own lookup.
     */
    @Override
    @Shadow public abstract AnimatableManager<?> getManagerForId(long uniqueId);

    @Shadow
    @Final
    protected Long2ObjectMap<AnimatableManager<?>> managers;

    public SingletonAnimatableInstanceCacheMixin(GeoAnimatable animatable) {
        super(animatable);
    }

    @Override
    public void animorph$removeManagerForId(long uniqueId) {
        AnimatableManager<?> manager = this.getManagerForId(uniqueId);

        // The null check covers a lookup that returns null. The map entry is removed either way,
        // and removing an absent id leaves the map unchanged.
        if (manager != null) {
            manager.clearSnapshotCache();
            manager.getAnimationControllers().clear();
        }

        this.managers.remove(uniqueId);
    }
}
