/*
 * Makes GeckoLib's AnimatableInstanceCache implement IAnimatableInstanceCache, adding no fields or
 * methods of its own.
 */
package me.calrotia.animorph.client.mixin.geo;

import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;

import org.spongepowered.asm.mixin.Mixin;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

@Mixin(value = {AnimatableInstanceCache.class})
public abstract class AnimatableInstanceCacheMixin implements IAnimatableInstanceCache {

}
