package me.calrotia.animorph.client.models;

import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerModel;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.interfaces.geo.IGeoModel;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.common.AnimorphCommon;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model whose baked model, animations and texture are looked up by the morph data's ids
 * instead of through GeckoLib resource locations.
 */
public class PlayerMorphModel extends GeoModel<IPlayerMorph> implements IPlayerModel {
    private CustomMorphData data;

    public PlayerMorphModel(CustomMorphData data) {
        this.data = data;
    }

    public PlayerMorphModel() {
        this(new CustomMorphData());
    }

    /**
     * Resets and updates the data for the {@link AnimatableManager} and instance of {@link IPlayerMorph}.
     *
     * @param data      {@link CustomMorphData}
     * @param animatable {@link IPlayerMorph}
     */
    public void update(CustomMorphData data, IPlayerMorph animatable) {
        // Uses the manager cached under the player's method_5628() value, so each player keeps
        // separate controllers.
        update(data.getModelId(), animatable.getAnimatableInstanceCache().getManagerForId(animatable.animorph$getPlayer().method_5628()), animatable);
    }

    /**
     * Resets and updates the data for the {@link AnimatableManager} and instance of {@link IPlayerMorph}.
     *
     * @param modelId         modelId of the {@link IGeoModel}
     * @param animatableManager {@link AnimatableManager}
     * @param animatable        {@link IPlayerMorph}
     */
    public void update(String modelId, AnimatableManager<IPlayerMorph> animatableManager, IPlayerMorph animatable) {
        // Returns without touching controllers or data, so a missing manager leaves the previous
        // setup in place.
        if (animatableManager == null || animatableManager.getAnimationControllers() == null || animatable == null) return;

        // clear all the controllers from the AnimatableManager
        animatableManager.getAnimationControllers().clear();

        // get the controllers registered for this instance of PlayerMorph
        animatable.getRegisteredControllers().forEach(animatableManager::addController);

        // The data field can be null after setData(null); the controllers are still rebuilt in
        // that case.
        if (data != null) {
            // update data with the modelId
            data.update(modelId);
        }

        AnimorphCommon.sendOptionalLogger(logger -> logger.info("Update {} controllers", animatableManager.getAnimationControllers().size()));
    }

    @Override
    public Animation getAnimation(IPlayerMorph animatable, String name) {
        // An active emote takes priority, and its animation is looked up by name alone, not under
        // the model id.
        if (animatable.animorph$getModel().getData().getEmoteState().hasEmoting()) {
            // if the player is emoting, get the emote animation if exist
            final Animation emoteAnimation = AnimorphClient.getAnimationsManager().getAnimation(name);

            if (emoteAnimation != null) return emoteAnimation;
        }

        // Used when no emote is active, or when the emote name has no animation.
        return AnimorphClient.getAnimationsManager().getAnimation(animatable.animorph$getModel().getData().getModelId(), name);
    }

    @Override
    public boolean existAnimation(String animationId) {
        if (animationId == null) return false;

        // Checks against this instance's data, which may differ from the animatable's own model
        // data.
        return AnimorphClient.getAnimationsManager().getAnimation(data.getModelId(), animationId) != null;
    }

    public BakedGeoModel getCurrentBakedModel() {
        return ((IGeoModel) this).animorph$getCurrentModel();
    }

    public BakedGeoModel getBakedModel(IPlayerMorph playerMorphEntity) {
        // The lookup is keyed by the morph's model id and the player's method_52814().comp_1629()
        // value.
        final BakedGeoModel bakedGeoModel = AnimorphClient.getModelsManager().getModel(playerMorphEntity.animorph$getModel().getData().getModelId(), playerMorphEntity.animorph$getPlayer().method_52814().comp_1629());

        // If nothing matches, the previous current model is kept; this returns null when none was
        // ever set.
        if (bakedGeoModel != null) {

            // update the model and cubes
            this.updateModel(bakedGeoModel);
        }

        return getCurrentBakedModel();
    }

    /**
     * Updates the instance currently baked model and sets the specified new baked model.
     *
     * @param bakedGeoModel new baked model.
     */
    public void updateModel(BakedGeoModel bakedGeoModel) {
        // A null or identical model returns early, so repeated calls do not rescan the cubes every
        // frame.
        if (bakedGeoModel == null) return;

        final IGeoModel<?> model = (IGeoModel)this;

        if (model.animorph$getCurrentModel() == bakedGeoModel) return;

        // The processor and the stored current model are switched together so animations target
        // the bones being rendered.
        model.animorph$getAnimationProcessor().setActiveModel(bakedGeoModel);
        model.animorph$setCurrentModel(bakedGeoModel);

        this.updateCubes(bakedGeoModel);
    }

    /**
     * Update the cubes from the current baked model.
     */
    public void updateCubes() {
        this.updateCubes(this.getCurrentBakedModel());
    }

    /**
     * Update the cubes from the specified baked model.
     *
     * @param bakedGeoModel baked model to get the cubes
     */
    public void updateCubes(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel == null) return;

        // nothing to update until the model configuration is present
        if (data == null || this.data.getPlayerMorphInfo().getModelProperty() == null) return;

        // Cleared first so text cubes from a previously active model do not survive the switch.
        this.data.getPlayerMorphInfo().getTextCubes().clear();

        // Get all the Geo Cubes with text
        final Map<String, GeoCubeAccess> textCubes = GeckoUtils.getTextCubes(bakedGeoModel);

        // check if we found the Geo Cubes
        if (textCubes != null) {

            // insert the cubes into the hashmap
            textCubes.forEach((id, cube) -> {
                // Cubes are regrouped by bone, so cubes on the same bone add the same set once per
                // cube.
                final Set<GeoCubeAccess> cubes = GeckoUtils.getTextCubes(bakedGeoModel, cube.animorph$getBoneName());

                if (cubes != null) {
                    this.data.getPlayerMorphInfo().addCube(cube.animorph$getBoneName(), cubes);
                }
            });
        }

        // get all the placeholders placed in the text configuration.
        this.data.getPlayerMorphInfo().getModelProperty().getTextPlaceholders().forEach((placeholder, content) -> {
            // Placeholders with no matching cube in this model are skipped silently.
            final GeoCubeAccess geoCube = GeckoUtils.getTextPlaceholder(bakedGeoModel, placeholder);

            if (geoCube != null) {
                // get the Geo Cubes affected
                final Set<GeoCubeAccess> geoCubes = GeckoUtils.getTextPlaceholders(bakedGeoModel, geoCube.animorph$getBoneName());

                if (geoCubes != null) {

                    geoCubes.forEach((cube) -> {
                        // Only cubes whose own placeholder equals this key get the content; the
                        // other cubes on that bone are still registered below.
                        if (cube.animorph$getTextCubeProperty().text().hasPlaceholder() && cube.animorph$getTextCubeProperty().text().placeholder().equals(placeholder)) {
                            // set the content of the Geo Cube placeholder.
                            cube.animorph$getTextCubeProperty().text().setContent(content);
                        }
                    });

                    // insert the cubes into the hashmap
                    this.data.getPlayerMorphInfo().addCube(geoCube.animorph$getBoneName(), geoCubes);
                }
            }
        });
    }


    /**
     * Always null; the model comes from getBakedModel instead.
     */
    @Override
    public class_2960 getModelResource(IPlayerMorph playerMorphEntity) {
        return null;
    }


    @Override
    public class_2960 getTextureResource(IPlayerMorph playerMorphEntity) {
        // we return the player skin if this fail.
        final class_2960 texture = AnimorphClient.getTexturesManager().getTexture(playerMorphEntity.animorph$getModel().getData().getTextureId());

        // Used when the textures manager has nothing for the texture id.
        if (texture != null) return texture;

        return playerMorphEntity.animorph$getPlayer().method_52814().comp_1626();
    }
    @Override
    public @Nullable class_1921 getRenderType(IPlayerMorph animatable, class_2960 texture) {
        // The render type is chosen by the name set in the model property and may be null.
        return AnimorphClient.getRenderLayerRegistry().get(animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getRenderType(), texture);
    }

    /**
     * Always null; animations come from getAnimation instead.
     */
    @Override
    public class_2960 getAnimationResource(IPlayerMorph playerMorphEntity) {
        return null;
    }

    public void applyMolangQueries(AnimationState<IPlayerMorph> animationState, double animTime) {
        AnimorphClient.getMolangQueriesRegistry().applyQueries(animationState, animTime);
    }

    @Override
    public void handleAnimations(IPlayerMorph animatable, long instanceId, AnimationState<IPlayerMorph> animationState, float animTime) {
        // While stopAnimations is set, GeckoLib animation handling is skipped entirely.
        if (animatable.animorph$getModel().getData().isStopAnimations()) return;

        super.handleAnimations(animatable, instanceId, animationState, animTime);
    }

    public CustomMorphData getData() {
        return data;
    }

    /**
     * Replacing data does not rebuild controllers or cubes; call update or updateCubes afterwards.
     */
    public void setData(CustomMorphData data) {
        this.data = data;
    }
}
