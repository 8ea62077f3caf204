/*
 * Adds a loop start time to GeckoLib's Animation, defaulting to 0. It counts as present only when
 * positive, and that is how applyLoopStart in AnimationControllerMixin decides whether to resume
 * loops from it instead of from zero.
 */
package me.calrotia.animorph.client.mixin.geo;

import me.calrotia.animorph.client.interfaces.geo.IAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.animation.Animation;

@Mixin(value = {Animation.class}, remap = false)
public abstract class AnimationMixin implements IAnimation {

    @Unique
    private double loopStartTime = 0.0;

    @Override
    public void animorph$setLoopStart(double loopStartTime) {
        this.loopStartTime = loopStartTime;
    }

    @Override
    public double animorph$getLoopStart() {
        return this.loopStartTime;
    }

    @Override
    public boolean animorph$hasLoopStart() {
        return this.loopStartTime > 0.0;
    }
}
