// Stand-in for the rainbow_particles mod's me.calrotia.rainbow_particles.client.mixed.IAnimationController.
package me.calrotia.rainbow_particles.client.mixed;

import java.util.Collection;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.cache.object.GeoBone;

public interface IAnimationController {

    // The mod's mixin makes every AnimationController implement this interface; without it the cast fails.
    static IAnimationController of(AnimationController<?> controller) {
        return (IAnimationController) controller;
    }

    void particlestorm$setBonesWhichHasLocators(Collection<GeoBone> bones);
}
