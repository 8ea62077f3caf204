/*
 * Renders a player's arm from a trimmed copy of the player's morph model.
 * getBakedModel(IPlayerData) fetches the baked model for the morph's model id and the player's
 * skin model. updateModel then clones it without the head, body, legs, cape and elytra bones, and
 * installs the clone as the current model. originalBakedModel remembers which source was cloned,
 * so a clone is made once per distinct source, and reset clears it to force a new clone.
 * Animations come first from the global emote set while an emote plays, then from the model's own
 * set, and are skipped entirely while the stop-animations flag is set.
 */
package me.calrotia.animorph.client.models;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IGeoModel;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.common.AnimorphCommon;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class ArmModel extends GeoModel<IPlayerArm> {

    /**
     * Source model of the current clone, compared by identity in updateModel so the same source is
     * not cloned on every call. It is null before the first update or after reset, and
     * reloadAnimations treats that as not loaded.
     */
    private BakedGeoModel originalBakedModel;

    /**
     * Bone names dropped from the clone; every other bone of the source is kept.
     */
    private static final String[] EXCLUDED_BONES = new String[]{
            "head",
            "body_lower",
            "body_upper2",
            "jacket_2",
            "jacket",
            "elytra",
            "cape",
            "right_leg",
            "left_leg"
    };

    @Override
    public Animation getAnimation(IPlayerArm animatable, String name) {
        // While an emote plays, the name is tried as a global emote animation first; if none
        // exists, lookup falls through to the model's own animation of that name.
        if (animatable.animorph$getModel().getData().getEmoteState().hasEmoting()) {
            Animation emoteAnimation = AnimorphClient.getAnimationsManager().getAnimation(name);
            if (emoteAnimation != null) return emoteAnimation;
        }

        String modelId = animatable.animorph$getModel().getData().getModelId();
        // Without a model id no morph is selected, so there is no animation.
        if (modelId == null) return null;

        return AnimorphClient.getAnimationsManager().getAnimation(modelId, name);
    }

    @Override
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // The location is ignored: the arm always uses whatever updateModel installed, which is
        // null before any model has been loaded.
        return getCurrentBakedModel();
    }

    public BakedGeoModel getCurrentBakedModel() {
        return ((IGeoModel)this).animorph$getCurrentModel();
    }

    public BakedGeoModel getBakedModel(IPlayerData playerArm) {
        // Only morph models trigger a refresh; any other model type just gets the current model.
        if (playerArm.animorph$getModel() instanceof PlayerMorphModel morphModel) {
            // Without a model property this returns null rather than the current model.
            if (morphModel.getData().getPlayerMorphInfo().getModelProperty() == null) {
                return null;
            }

            BakedGeoModel bakedModel = AnimorphClient.getModelsManager().getModel(
                    morphModel.getData().getModelId(),
                    playerArm.animorph$getPlayer().getSkin().model()
            );

            // A manager miss (null) keeps the previous clone active.
            if (bakedModel != null) {
                this.updateModel(bakedModel);
            }

            return this.getCurrentBakedModel();
        }

        return this.getCurrentBakedModel();
    }

    /**
     * Clones the provided model without the excluded bones and makes the clone
     * the active model of this arm model. A model that was already processed is skipped.
     *
     * @param bakedGeoModel Source model to clone.
     */
    public void updateModel(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel == null) return; // Model has not been loaded yet.

        IGeoModel<?> model = (IGeoModel<?>)this;
        if (originalBakedModel == bakedGeoModel) return; // Model has already been processed.

        try {
            // The source is recorded before cloning, so if cloning throws, later calls with the
            // same source return early instead of retrying.
            this.originalBakedModel = bakedGeoModel;

            BakedGeoModel rightHandModel = GeckoUtils.cloneGeoBakedModel(
                    bakedGeoModel,
                    EXCLUDED_BONES
            );

            // Make the cloned model the active one.
            model.animorph$getAnimationProcessor().setActiveModel(rightHandModel);
            model.animorph$setCurrentModel(rightHandModel);
        } catch (NullPointerException e) {
            // On failure only a log line is written, and the previously active model stays in
            // place.
            AnimorphCommon.LOGGER.error("Error loading model for player: {}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resets the model state.
     */
    public void reset() {
        // After this, the next updateModel call clones again even if the source is unchanged.
        this.originalBakedModel = null;
    }

    /**
     * Reloads animations.
     */
    public void reloadAnimations() {
        if (this.originalBakedModel == null) return; // Model has not been loaded yet.

        // This only raises the processor's reload flag; nothing is reloaded in this method.
        this.getAnimationProcessor().reloadAnimations = true;
    }

    @Override
    public ResourceLocation getModelResource(IPlayerArm playerMorphEntity) {
        // No model file is needed, since getBakedModel ignores the location and serves the
        // installed clone.
        return null;
    }

    @Override
    public ResourceLocation getTextureResource(IPlayerArm playerMorphEntity) {
        // The morph's own texture id is resolved first; if the textures manager has nothing for
        // it, the player's skin texture is used.
        ResourceLocation textureId = AnimorphClient.getTexturesManager().getTexture(
                playerMorphEntity.animorph$getModel().getData().
                        getTextureId()
        );
        if (textureId != null) return textureId;

        return playerMorphEntity.animorph$getPlayer().getSkin().texture();
    }

    @Override
    public ResourceLocation getAnimationResource(IPlayerArm playerMorphEntity) {
        // Animations are resolved by name in getAnimation through the animations manager, so no
        // animation file is returned.
        return null;
    }

    public void applyMolangQueries(AnimationState<IPlayerArm> animationState, double animTime) {
        AnimorphClient.getMolangQueriesRegistry().applyQueries(
                animationState,
                animTime
        );
    }

    @Override
    public void handleAnimations(IPlayerArm animatable, long instanceId, AnimationState<IPlayerArm> animationState, float partialTick) {
        // With the stop flag set, none of GeckoLib's animation handling runs for this frame.
        if (animatable.animorph$getModel().getData().isStopAnimations()) return;
        super.handleAnimations(animatable, instanceId, animationState, partialTick);
    }
}
