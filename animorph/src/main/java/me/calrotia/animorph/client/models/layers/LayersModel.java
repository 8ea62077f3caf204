/*
 * GeckoLib model for extra layers drawn on a morphed player, selected by a layer model id and the
 * player's skin model type. Each baked layer model is cloned once and cached, and the clone is
 * installed as current so animation changes don't touch the shared original. Animation lookup
 * prefers a global emote animation while any layer is emoting and otherwise uses animations scoped
 * to the current layer model id.
 */
package me.calrotia.animorph.client.models.layers;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IGeoModel;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.utils.GeckoUtils;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class LayersModel extends GeoModel<IPlayerData> {
    private String currentLayerModelId;
    /**
     * Keys are source models from the manager and values are their private clones. The map is
     * never pruned, so it holds one clone per distinct source model seen.
     */
    private final Map<BakedGeoModel, BakedGeoModel> isolatedModels = new HashMap<>();

    public void setCurrentLayerModelId(String id) {
        this.currentLayerModelId = id;
    }

    public String getCurrentLayerModelId() {
        return currentLayerModelId;
    }

    @Override
    @Nullable
    public Animation getAnimation(IPlayerData animatable, String name) {
        // While a layer emote is active, the name is first resolved as an emote animation. If that
        // fails, lookup falls through to the layer-scoped animation.
        if (((PlayerMorphModel) animatable.animorph$getModel()).getData().getLayersEmoteState().hasEmoting()) {
            Animation emoteAnimation = AnimorphClient.getAnimationsManager().getAnimation(name);
            if (emoteAnimation != null) return emoteAnimation;
        }

        return AnimorphClient.getAnimationsManager().getAnimation(currentLayerModelId, name);
    }

    @Override
    public void handleAnimations(IPlayerData animatable, long instanceId, AnimationState<IPlayerData> animationState, float partialTick) {
        super.handleAnimations(animatable, instanceId, animationState, partialTick);
    }

    @Override
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return getCurrentBakedModel();
    }

    /**
     * If no layer model is found, the previously installed model is returned, which may be null
     * before the first successful lookup.
     */
    public BakedGeoModel getBakedModel(String layerModelId, IPlayerData animatable) {
        BakedGeoModel bakedGeoModel = AnimorphClient.getModelsManager().getLayerModel(layerModelId, animatable.animorph$getPlayer().getSkin().model());

        if (bakedGeoModel != null) {
            this.updateModel(bakedGeoModel);
        }

        return getCurrentBakedModel();
    }

    public BakedGeoModel getCurrentBakedModel() {
        return ((IGeoModel) this).animorph$getCurrentModel();
    }

    public void updateModel(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel == null) return;

        IGeoModel<?> model  = (IGeoModel<?>) this;
        // The clone is made only on the first sight of a source model. Later calls reuse it, so
        // the identity check below can skip repeated installs.
        BakedGeoModel isolated = isolatedModels.computeIfAbsent(bakedGeoModel, (baked) -> GeckoUtils.cloneGeoBakedModel(baked));
        if (model.animorph$getCurrentModel() == isolated) return;

        model.animorph$getAnimationProcessor().setActiveModel(isolated);
        model.animorph$setCurrentModel(isolated);
    }

    @Override
    public ResourceLocation getModelResource(IPlayerData playerMorphEntity) {
        return null;
    }

    @Override
    public ResourceLocation getTextureResource(IPlayerData playerMorphEntity) {
        return null;
    }

    @Override
    public ResourceLocation getAnimationResource(IPlayerData playerMorphEntity) {
        return null;
    }



    /**
     * Delegates to the shared Molang query registry with the given animation time.
     */
    public void applyMolangQueries(AnimationState<IPlayerData> animationState, double animTime) {
        AnimorphClient.getMolangQueriesRegistry().applyQueries(animationState, animTime);
    }
}
