package me.calrotia.animorph.client.utils;

import java.util.Collection;

import me.calrotia.rainbow_particles.client.mixed.IAnimationController;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Fabric-only bridge to the optional rainbow_particles mod. It is called only while that mod is
 * loaded, since its mixin is what makes every AnimationController an IAnimationController.
 */
public class ExternalUtilsFabric {

    public static void setBonesWhichHasLocators(AnimationController<?> controller, Collection<GeoBone> bones) {
        final IAnimationController animationController = IAnimationController.of(controller);
        animationController.particlestorm$setBonesWhichHasLocators(bones);
    }
}
