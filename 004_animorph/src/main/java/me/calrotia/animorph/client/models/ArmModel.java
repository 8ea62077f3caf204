package me.calrotia.animorph.client.models;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IGeoModel;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.common.AnimorphCommon;

import net.minecraft.class_2960;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

/**
 * Custom model class for the player arm
 */
public class ArmModel extends GeoModel<IPlayerArm> {
    private BakedGeoModel originalBakedModel;

    /**
     * These bones are passed to cloneGeoBakedModel as the ones to exclude when building the arm's
     * working copy.
     */
    private static final String[] EXCLUDED_BONES = {"head", "body_lower", "body_upper2", "jacket_2", "jacket", "elytra", "cape", "right_leg", "left_leg"};

    @Override
    public Animation getAnimation(IPlayerArm animatable, String name) {
        // While emoting, the emote's animation takes priority if it exists
        if (animatable.animorph$getModel().getData().getEmoteState().hasEmoting()) {
            // The emote animation is looked up by name alone, not by model id.
            Animation emoteAnimation = AnimorphClient.getAnimationsManager().getAnimation(name);
            if (emoteAnimation != null) {
                return emoteAnimation;
            }
        }

        // Otherwise looks the animation up in the player's model animations
        return AnimorphClient.getAnimationsManager().getAnimation(animatable.animorph$getModel().getData().getModelId(), name);
    }

    @Override
    public BakedGeoModel getBakedModel(class_2960 location) {
        // The location is ignored; the model is always whichever one updateModel last installed.
        return getCurrentBakedModel();
    }

    /**
     * Gets the current loaded model
     *
     * @return the current loaded model
     */
    public BakedGeoModel getCurrentBakedModel() {
        return ((IGeoModel<?>) this).animorph$getCurrentModel();
    }

    /**
     * Gets the baked model for the given player arm
     *
     * @param playerArm the player arm
     * @return the baked model for the given player arm
     */
    public BakedGeoModel getBakedModel(IPlayerData playerArm) {
        // If no model is found, the previously installed model is kept, and that is null before
        // the first successful load.
        BakedGeoModel bakedModel = AnimorphClient.getModelsManager().getModel(((PlayerMorphModel) playerArm.animorph$getModel()).getData().getModelId(), playerArm.animorph$getPlayer().method_52814().comp_1629());
        if (bakedModel != null) {
            this.updateModel(bakedModel);
        }

        return getCurrentBakedModel();
    }

    /**
     * The model passed in is stored as the original, and a clone of it becomes the current model,
     * so the two are never the same object.
     */
    public void updateModel(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel == null) return;

        IGeoModel<?> model = (IGeoModel<?>) this;

        // If the model is already loaded, there's no need to reload it
        if (originalBakedModel == bakedGeoModel) return;

        try {
            // This is set before cloning, so if cloning throws, later calls with the same model
            // return early and the current model stays unchanged.
            this.originalBakedModel = bakedGeoModel;
            bakedGeoModel = GeckoUtils.cloneGeoBakedModel(bakedGeoModel, EXCLUDED_BONES);
            model.animorph$getAnimationProcessor().setActiveModel(bakedGeoModel);
            model.animorph$setCurrentModel(bakedGeoModel);
        } catch (NullPointerException e) {
            AnimorphCommon.LOGGER.error("Error loading model for player: {}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reloads the animations
     */
    public void reloadAnimations() {
        // Avoid crashing when the model was not loaded yet!
        if (this.originalBakedModel == null) return;
        // Only flags a reload; the processor acts on it later.
        this.getAnimationProcessor().reloadAnimations = true;
    }

    @Override
    public class_2960 getModelResource(IPlayerArm playerMorphEntity) {
        // Null because the model is supplied through getBakedModel instead.
        return null;
    }

    @Override
    public class_2960 getTextureResource(IPlayerArm playerMorphEntity) {
        class_2960 textureId = AnimorphClient.getTexturesManager().getTexture(playerMorphEntity.animorph$getModel().getData().getTextureId());

        if (textureId != null) {
            return textureId;
        }

        // Falls back to the player's own value from method_52814() when no custom texture is
        // registered.
        return playerMorphEntity.animorph$getPlayer().method_52814().comp_1626();
    }

    @Override
    public class_2960 getAnimationResource(IPlayerArm playerMorphEntity) {
        return null;
    }

    public void applyMolangQueries(AnimationState<IPlayerArm> animationState, double animTime) {
        AnimorphClient.getMolangQueriesRegistry().applyQueries(animationState, animTime);
    }
}
