/*
 * Bridges player morph state and GeckoLib animation. It forwards bone collections to the bone
 * setter held by AnimorphClient, and derives a numeric instance id for a player's model layer,
 * with a separate id for first-person rendering.
 */
package me.calrotia.animorph.client.utils;

import java.util.Collection;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.common.models.ModelLayer;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.cache.object.GeoBone;

public class ExternalUtils {

    public static void setBonesWhichHasLocators(AnimationController<?> controller, Collection<GeoBone> bones) {
        AnimorphClient.getBonesSetter().accept(controller, bones);
    }

    public static void updateBoneTransforms(GeoAnimatable animatable, Collection<GeoBone> bones) {
    }

    public static long getLayerInstanceId(IPlayerMorph playerMorph, ModelLayer modelLayer) {
        return getLayerInstanceId(playerMorph, modelLayer, false);
    }

    public static long getLayerInstanceId(IPlayerMorph playerMorph, ModelLayer modelLayer, boolean isFirstPerson) {
        // The 31L literal makes the multiply run in long arithmetic. For example, entity id 5 and
        // a model-id hash of 100 give 255, and first person gives 256.
        long baseId = playerMorph.animorph$getPlayer().getId() * 31L + modelLayer.modelId().hashCode();
        return isFirstPerson ? baseId + 1 : baseId;
    }
}
