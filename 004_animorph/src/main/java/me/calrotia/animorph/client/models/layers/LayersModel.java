/*
 * Provides a GeckoLib model for layer models on a player. The baked model is fetched by layer id
 * plus a value read from the player, and stored as the current model through IGeoModel. Animation
 * lookup prefers a global animation by name while the layers emote state is emoting, and otherwise
 * searches within the current layer model id.
 */
package me.calrotia.animorph.client.models.layers;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IGeoModel;
import me.calrotia.animorph.client.models.PlayerMorphModel;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class LayersModel extends GeoModel<IPlayerData> {
    /**
     * Used only by getAnimation as the lookup scope. It is null until set.
     */
    private String currentLayerModelId;

    public LayersModel() {}

    public void setCurrentLayerModelId(String id) {
        this.currentLayerModelId = id;
    }

    public String getCurrentLayerModelId() {
        return currentLayerModelId;
    }

    @Override
    @Nullable
    public Animation getAnimation(IPlayerData animatable, String name) {
        // While emoting, the name is looked up alone. On a miss the code falls through to the
        // layer-scoped lookup.
        if (((PlayerMorphModel) animatable.animorph$getModel()).getData().getLayersEmoteState().hasEmoting()) {
            Animation emoteAnimation = AnimorphClient.getAnimationsManager().getAnimation(name);
            if (emoteAnimation != null) {
                return emoteAnimation;
            }
        }

        // If no layer id has been set, null is passed as the scope.
        return AnimorphClient.getAnimationsManager().getAnimation(currentLayerModelId, name);
    }

    @Override
    public void handleAnimations(IPlayerData animatable, long instanceId, AnimationState<IPlayerData> animationState, float partialTick) {
        // This only delegates to GeckoLib.
        super.handleAnimations(animatable, instanceId, animationState, partialTick);
    }

    @Override
    public BakedGeoModel getBakedModel(class_2960 location) {
        return this.getCurrentBakedModel();
    }

    /**
     * Unlike the armour model, a failed lookup still returns the current model, which is the
     * previous one or null if none has been set yet.
     */
    public BakedGeoModel getBakedModel(String layerModelId, IPlayerData animatable) {
        BakedGeoModel bakedGeoModel = AnimorphClient.getModelsManager()
                .getLayerModel(layerModelId, animatable.animorph$getPlayer().method_52814().comp_1629());

        if (bakedGeoModel != null) {
            this.updateModel(bakedGeoModel);
        }

        return this.getCurrentBakedModel();
    }

    public BakedGeoModel getCurrentBakedModel() {
        return ((IGeoModel) this).animorph$getCurrentModel();
    }

    /**
     * Null and identical instances are skipped, so the animation processor is only reset on a real
     * change.
     */
    public void updateModel(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel == null) return;

        IGeoModel<?> model = (IGeoModel) this;

        if (model.animorph$getCurrentModel() == bakedGeoModel) return;

        model.animorph$getAnimationProcessor().setActiveModel(bakedGeoModel);
        model.animorph$setCurrentModel(bakedGeoModel);
    }

    @Override
    public class_2960 getModelResource(IPlayerData playerMorphEntity) {
        // No resource locations are used, and each getter returns null.
        return null;
    }

    @Override
    public class_2960 getTextureResource(IPlayerData playerMorphEntity) {
        return null;
    }

    @Override
    public class_2960 getAnimationResource(IPlayerData playerMorphEntity) {
        return null;
    }
}
