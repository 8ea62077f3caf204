/*
 * Bridges GeckoLib animation objects to the rainbow_particles extension interfaces. Each method
 * wraps the controller or instance cache with an of adapter before passing the bones along. It
 * also derives a numeric id for each pair of player and model layer.
 */
package me.calrotia.animorph.client.utils;

import java.util.Collection;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.rainbow_particles.client.mixed.IAnimatableInstanceCache;
import me.calrotia.rainbow_particles.client.mixed.IAnimationController;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.cache.object.GeoBone;

public class ExternalUtils {

    public static void setBonesWhichHasLocators(AnimationController<?> controller, Collection<GeoBone> bones) {
        final IAnimationController animationController = IAnimationController.of(controller);
        animationController.particlestorm$setBonesWhichHasLocators(bones);
    }

    public static void updateBoneTransforms(GeoAnimatable animatable, Collection<GeoBone> bones) {
        final IAnimatableInstanceCache animatableInstanceCache = IAnimatableInstanceCache.of(animatable.getAnimatableInstanceCache());
        animatableInstanceCache.rainbowParticles$updateBoneTransforms(bones);
    }

    public static long getLayerInstanceId(IPlayerMorph playerMorph, ModelLayer modelLayer) {
        // The entity id is widened to long before multiplying. An id of 5 and a model id hash of
        // 100 give 5 * 31 + 100 = 255.
        return ((long) playerMorph.animorph$getPlayer().method_5628() * 31L + modelLayer.modelId().hashCode());
    }
}
