/*
 * Animates a player's full morph with GeckoLib, driven by a replaceable CustomMorphData that
 * supplies the model id, texture id, emote state and stop flag. getBakedModel pulls the baked
 * model from the models manager by model id and skin model. updateModel installs that model
 * unchanged and rebuilds the text cubes held in PlayerMorphInfo. update rebuilds the animation
 * controllers for a new model id and then refreshes the data. Each frame, handleAnimations runs
 * GeckoLib's animation pass; if a ragdoll state exists for the player at the current game tick, it
 * is then applied on top of the animated bones.
 */
package me.calrotia.animorph.client.models;

import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerModel;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.interfaces.geo.IGeoModel;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.ragdoll.RagdollManager;
import me.calrotia.animorph.client.ragdoll.RagdollState;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.ModelProperty;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class PlayerMorphModel extends GeoModel<IPlayerMorph> implements IPlayerModel {

    /**
     * Replaceable through setData; update and updateCubes skip their data work when it is null.
     */
    private CustomMorphData data;

    public PlayerMorphModel(CustomMorphData data) {
        this.data = data;
    }

    public PlayerMorphModel() {
        // Starts from an empty CustomMorphData.
        this(new CustomMorphData());
    }

    public void update(CustomMorphData data, IPlayerMorph playerMorph) {
        // The manager is the one that the morph's instance cache holds for the player's entity id.
        this.update(
                data.getModelId(),
                playerMorph.getAnimatableInstanceCache().getManagerForId(
                        playerMorph.animorph$getPlayer().getId()
                ),
                playerMorph
        );
    }

    public void update(String modelId, AnimatableManager<IPlayerMorph> animatableManager, IPlayerMorph playerMorph) {
        // Returns silently when the manager, its controller map or the morph is missing, so data
        // is not updated in that case either.
        if (animatableManager == null || animatableManager.getAnimationControllers() == null || playerMorph == null) {
            return;
        }

        // Clearing first drops the controllers of the previous model, so only the morph's
        // currently registered controllers remain.
        animatableManager.getAnimationControllers().clear();
        playerMorph.getRegisteredControllers().forEach(animatableManager::addController);

        if (data != null) {
            // The data switches to the new model id only after the controllers have been rebuilt.
            data.update(modelId);
        }

        AnimorphCommon.sendOptionalLogger(
                logger -> logger.info("Update {} controllers", animatableManager.getAnimationControllers().size())
        );
    }

    @Nullable
    @Override
    public Animation getAnimation(IPlayerMorph animatable, String name) {
        // The lookup order matches ArmModel: a global emote animation while emoting, otherwise the
        // model's own animation of that name.
        if (animatable.animorph$getModel().getData().getEmoteState().hasEmoting()) {
            Animation emoteAnimation = AnimorphClient.getAnimationsManager().getAnimation(name);
            if (emoteAnimation != null) return emoteAnimation;
        }

        String modelId = animatable.animorph$getModel().getData().getModelId();
        if (modelId == null) return null;

        return AnimorphClient.getAnimationsManager().getAnimation(modelId, name);
    }

    @Override
    public boolean existAnimation(String animationId) {
        // Only the current model's animations are checked; emote animations are not considered
        // here.
        if (animationId == null) return false;

        String modelId = this.data.getModelId();
        if (modelId == null) return false;

        return AnimorphClient.getAnimationsManager().getAnimation(modelId, animationId) != null;
    }

    public BakedGeoModel getCurrentBakedModel() {
        return ((IGeoModel<?>)this).animorph$getCurrentModel();
    }

    /**
     * Unlike ArmModel, no model property is required; on a manager miss, the previously current
     * model (possibly null) is returned.
     */
    public BakedGeoModel getBakedModel(IPlayerMorph playerMorphEntity) {
        // Attempt to retrieve the model from the models manager using the model ID and entity's skin model.
        BakedGeoModel bakedGeoModel = AnimorphClient.getModelsManager().getModel(
                playerMorphEntity.animorph$getModel().getData().getModelId(),
                playerMorphEntity.animorph$getPlayer().getSkin().model()
        );

        if (bakedGeoModel != null) {
            this.updateModel(bakedGeoModel);
        }

        return this.getCurrentBakedModel();
    }


    /**
     * Makes the provided model the active model of this morph model and refreshes
     * its text cubes. A model that is already active is skipped.
     *
     * @param bakedGeoModel Model to activate.
     */
    public void updateModel(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel == null) return; // Model has not been loaded yet.

        // No clone is made here, so the current model itself serves as the already-processed
        // marker.
        IGeoModel<?> model = (IGeoModel<?>)this;
        if (model.animorph$getCurrentModel() == bakedGeoModel) return; // Model has already been processed.

        // Make the model the active one.
        model.animorph$getAnimationProcessor().setActiveModel(bakedGeoModel);
        model.animorph$setCurrentModel(bakedGeoModel);

        // Text cubes are rebuilt only when the model changes; the no-argument updateCubes
        // refreshes them for the current model.
        this.updateCubes(bakedGeoModel);
    }

    /**
     * Updates the text cubes and placeholders of the model.
     */
    public void updateCubes() {
        this.updateCubes(getCurrentBakedModel());
    }

    /**
     * Updates the text cubes and placeholders of the provided baked model.
     *
     * @param bakedGeoModel Baked model to update.
     */
    public void updateCubes(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel == null) return; // Model has not been loaded yet.
        // The checks come before clearing, so without data or a model property the old text cubes
        // stay as they were.
        if (this.data == null || this.data.getPlayerMorphInfo().getModelProperty() == null) return;

        // Clearing first stops bones of a previous model from lingering in the map.
        this.data.getPlayerMorphInfo().getTextCubes().clear();

        // Get all text cubes from the model.
        Map<String, GeoCubeAccess> textCubes = GeckoUtils.getTextCubes(bakedGeoModel);
        if (textCubes != null) {
            // Update text cubes.
            textCubes.forEach((value, cubeAccess) -> {
                Set<GeoCubeAccess> cubes = GeckoUtils.getTextCubes(bakedGeoModel, cubeAccess.animorph$getBoneName());
                if (cubes != null) {
                    this.data.getPlayerMorphInfo().addCube(cubeAccess.animorph$getBoneName(), cubes);
                }
            });
        }

        // For each placeholder, the bone of a matching cube is found and every placeholder cube on
        // that bone is collected. Only the cubes whose own placeholder equals this key get the
        // value. Example: map {p1: "A"} and a bone holding c1 (p1) and c2 (p2): only c1 gets "A",
        // and {c1, c2} is stored under that bone.
        this.data.getPlayerMorphInfo().getModelProperty().getTextPlaceholders().forEach((placeholder, value) -> {
            GeoCubeAccess cubeAccess = GeckoUtils.getTextPlaceholder(bakedGeoModel, placeholder);
            if (cubeAccess == null) return;

            Set<GeoCubeAccess> cubes = GeckoUtils.getTextPlaceholders(bakedGeoModel, cubeAccess.animorph$getBoneName());
            if (cubes == null) return;

            cubes.forEach((geoCubeAccess -> {
                // Cubes without a placeholder are skipped before the equality test.
                if (geoCubeAccess.animorph$getTextCubeProperty().text().hasPlaceholder() &&
                        geoCubeAccess.animorph$getTextCubeProperty().text().placeholder().equals(placeholder)) {
                    geoCubeAccess.animorph$getTextCubeProperty().text().setContent(value);
                }
            }));

            this.data.getPlayerMorphInfo().addCube(cubeAccess.animorph$getBoneName(), cubes);
        });
    }

    @Override
    public ResourceLocation getModelResource(IPlayerMorph playerMorphEntity) {
        return null;
    }

    @Override
    public ResourceLocation getTextureResource(IPlayerMorph playerMorphEntity) {
        ResourceLocation textureId = AnimorphClient.getTexturesManager().getTexture(
                playerMorphEntity.animorph$getModel().getData().
                        getTextureId()
        );

        if (textureId != null) {
            return textureId;
        }

        return playerMorphEntity.animorph$getPlayer().getSkin().texture();
    }

    @Override
    public @Nullable RenderType getRenderType(IPlayerMorph animatable, ResourceLocation texture) {
        ModelProperty property = animatable.
                animorph$getModel().
                getData().
                getPlayerMorphInfo().
                getModelProperty();

        // With no model property, the morph renders with an entity translucent render type for the
        // texture.
        if (property == null) return RenderType.entityTranslucent(texture);

        // The registry maps the property's render type to a RenderType for this texture.
        return AnimorphClient.getRenderLayerRegistry().get(
                property.
                        getRenderType(),
                texture);
    }

    @Override
    public ResourceLocation getAnimationResource(IPlayerMorph playerMorphEntity) {
        return null;
    }

    public void applyMolangQueries(AnimationState<IPlayerMorph> animationState, double animTime) {
        AnimorphClient.getMolangQueriesRegistry().applyQueries(
                animationState,
                animTime
        );
    }

    @Override
    public void handleAnimations(IPlayerMorph animatable, long instanceId, AnimationState<IPlayerMorph> animationState, float partialTick) {
        // The stop flag also skips the ragdoll step below.
        if (animatable.animorph$getModel().getData().isStopAnimations()) return;

        super.handleAnimations(animatable, instanceId, animationState, partialTick);

        long currentTick = animatable.animorph$getPlayer().level().getGameTime();
        // The ragdoll is looked up by player UUID at the level's current game time; null means no
        // ragdoll is active.
        RagdollState ragdoll = RagdollManager.getInstance().getState(animatable.animorph$getPlayer().getUUID(), currentTick);
        if (ragdoll == null) return;

        BakedGeoModel model = getCurrentBakedModel();
        if (model == null) return;

        // This runs after super.handleAnimations, so the ragdoll pose overrides the animated bones
        // for this frame. The elapsed time is computed from the current tick and the partial tick.
        ragdoll.applyToModel(model, ragdoll.getElapsed(currentTick, partialTick));
    }

    public CustomMorphData getData() {
        return data;
    }

    public void setData(CustomMorphData data) {
        this.data = data;
    }
}
