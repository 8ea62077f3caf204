/*
 * Exposes GeckoLib AnimatableManager's protected finishFirstTick through IAnimatableManager, so
 * code holding only the interface can trigger it by calling animorph$finishFirstTick.
 */
package me.calrotia.animorph.client.mixin.geo;

import me.calrotia.animorph.client.interfaces.geo.IAnimatableManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.animation.AnimatableManager;

@Mixin(value = {AnimatableManager.class}, remap = false)
public abstract class AnimatableManagerMixin implements IAnimatableManager {

    @Shadow
    protected abstract void finishFirstTick();

    @Unique
    @Override
    public void animorph$finishFirstTick() {
        this.finishFirstTick();
    }

}
