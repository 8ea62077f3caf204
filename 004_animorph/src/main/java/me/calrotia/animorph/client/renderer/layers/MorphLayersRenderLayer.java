/*
 * Draws a morph's extra texture layers and model layers over the base morph model each frame.
 * First it resets the visibility of bones that texture layers list, then redraws the already posed
 * base model once per texture layer with that layer's texture. Then, for each model layer, it
 * animates the shared LayersModel and copies the morph's bone pose into it. It draws it with its
 * own texture or the player's skin, followed by each texture layer attached to that model layer.
 * Lookups go through AnimorphClient's texture, model and animation managers. Bones hidden just for
 * one draw are shown again after it, so hidden flags set inside a model-layer entry don't carry
 * into the next.
 */
package me.calrotia.animorph.client.renderer.layers;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.layers.LayersModel;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;
import me.calrotia.animorph.client.utils.CustomDataTickets;
import me.calrotia.animorph.client.utils.ExternalUtils;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;

import net.minecraft.class_1664;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MorphLayersRenderLayer extends GeoRenderLayer<IPlayerMorph> {
    /**
     * Morph model whose animated bones are the source that syncArmorAnimation copies into the
     * layer model.
     */
    private final PlayerMorphModel model;
    /**
     * One instance shared by every model layer; setCurrentLayerModelId switches which layer it
     * stands for before each one is drawn.
     */
    private final LayersModel layersModel;
    private final PlayerMorphRenderer playerMorphRenderer;

    public MorphLayersRenderLayer(PlayerMorphRenderer geoRenderer, PlayerMorphModel model) {
        super(geoRenderer);
        this.model = model;
        this.layersModel = new LayersModel();
        this.playerMorphRenderer = geoRenderer;
    }

    @Override
    public void render(@NotNull class_4587 poseStack, IPlayerMorph animatable, @NotNull BakedGeoModel bakedModel, @Nullable class_1921 renderType, @NotNull class_4597 bufferSource, @Nullable class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        // Texture layers are drawn before model layers, so the model layers draw after the
        // overlays of the base model.
        renderTextureLayer(poseStack, bakedModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
        renderModelLayer(poseStack, layersModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
    }

    private void renderTextureLayer(@NotNull class_4587 poseStack, @NotNull BakedGeoModel bakedGeoModel, IPlayerMorph animatable, class_4597 bufferSource, int packedLight, float partialTick, int packedOverlay) {
        if (bakedGeoModel == null) return;

        // Sets the visibility of the bones the texture layers list before any texture pass draws.
        restoreHiddenOverlayBones(animatable, bakedGeoModel);

        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers().forEach(textureLayer -> {
            class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);
            // A texture layer with no texture from the textures manager is skipped; the other
            // layers still draw.
            if (texture == null) return;

            class_1921 renderLayer = class_1921.method_23576(texture);
            class_4588 vertexConsumer = bufferSource.getBuffer(renderLayer);
            // reRender draws the already posed base model again with a render type built from the
            // layer texture, so the overlay follows the same pose.
            getRenderer().reRender(bakedGeoModel, poseStack, bufferSource, animatable, renderLayer, vertexConsumer, partialTick, packedLight, packedOverlay, -1);
        });
    }

    /**
     * Only ids that resolve to a TextureLayer are used. Each name in hideBones is reset along with
     * the same name plus "_2". For example, hideBones ["jacket"] resets both "jacket" and
     * "jacket_2".
     */
    private void restoreHiddenOverlayBones(IPlayerMorph animatable, @NotNull BakedGeoModel bakedGeoModel) {
        class_742 player = animatable.animorph$getPlayer();

        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers().forEach(textureLayerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(textureLayerId);
            if (layer instanceof TextureLayer textureLayer) {
                for (String boneName : textureLayer.hideBones()) {
                    restoreOverlayBone(bakedGeoModel, player, boneName);
                    restoreOverlayBone(bakedGeoModel, player, boneName + "_2");
                }
            }
        });
    }

    private void restoreOverlayBone(@NotNull BakedGeoModel bakedGeoModel, class_742 player, String boneName) {
        // Names with no bone in the model are skipped. A bone is hidden only when
        // getPlayerModelPart maps its name to a part and the player has that part disabled. A name
        // with no mapped part is made visible.
        bakedGeoModel.getBone(boneName).ifPresent(bone -> {
            class_1664 part = PlayerMorphRenderer.getPlayerModelPart(boneName);
            bone.setHidden(part != null && !player.method_7348(part));
        });
    }

    private void renderModelLayer(@NotNull class_4587 poseStack, LayersModel geoModel, IPlayerMorph animatable, class_4597 bufferSource, int packedLight, float partialTick, int packedOverlay) {
        if (geoModel == null) return;

        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers().forEach(modelLayerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(modelLayerId);
            if (layer instanceof ModelLayer modelLayer) {
                String layerModelId = modelLayer.modelId();
                // Each return in this lambda only skips the current entry; later model layers
                // still render.
                if (layerModelId == null) return;

                // Points the shared model at this layer before it is baked, animated and drawn for
                // this entry.
                geoModel.setCurrentLayerModelId(layerModelId);

                BakedGeoModel bakedGeoModel = geoModel.getBakedModel(layerModelId, animatable);
                if (bakedGeoModel == null) return;

                class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModelId);

                // The layer's own animations run first. syncArmorAnimation then overwrites
                // rotation, position, scale and pivot of every bone that also exists in the morph
                // model. For shared bone names the morph's pose therefore wins.
                handleLayerAnimations(geoModel, animatable, modelLayerId, partialTick);
                syncArmorAnimation(geoModel);

                // In first person, each bone named in the first-person options is hidden together
                // with all its children. The matching block at the end of the entry makes them
                // visible again.
                if (animatable.animorph$isRenderFirstPerson()) {
                    animatable.animorph$getFirstPersonProperty().modelOptions().hideBones().forEach(hiddenBoneName -> {
                        bakedGeoModel.getBone(hiddenBoneName).ifPresent(bone -> setHiddenRecursively(bone, true));
                    });
                }

                // The model layer's hideBones apply only when it has texture layers attached. They
                // are hidden for this base draw and shown again right after it.
                if (!modelLayer.textureLayers().isEmpty()) {
                    for (String boneName : modelLayer.hideBones()) {
                        bakedGeoModel.getBone(boneName).ifPresent(bone -> bone.setHidden(true));
                    }
                }
                // With no texture registered under the layer's model id, the player's skin texture
                // comp_1626 is used instead.
                class_1921 renderLayer = class_1921.method_23576(texture == null ? animatable.animorph$getPlayer().method_52814().comp_1626() : texture);
                class_4588 vertexConsumer = bufferSource.getBuffer(renderLayer);
                getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, renderLayer, bufferSource, vertexConsumer, true, partialTick, packedLight, packedOverlay, -1);

                if (!modelLayer.textureLayers().isEmpty()) {
                    for (String boneName : modelLayer.hideBones()) {
                        bakedGeoModel.getBone(boneName).ifPresent(bone -> bone.setHidden(false));
                    }
                }

                // Each attached texture layer redraws the same posed layer model. Ids without a
                // texture are skipped. A TextureLayer's hideBones are hidden only for its own
                // pass; an id that isn't a TextureLayer draws with no extra bones hidden.
                for (String textureLayerId : modelLayer.textureLayers()) {
                    ILayer texLayer = AnimorphClient.getModelsManager().getLayer(textureLayerId);
                    class_2960 layerTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayerId);
                    if (layerTexture == null) continue;

                    if (texLayer instanceof TextureLayer textureLayer) {
                        for (String boneName : textureLayer.hideBones()) {
                            bakedGeoModel.getBone(boneName).ifPresent(bone -> bone.setHidden(true));
                        }
                    }
                    class_1921 layerRenderLayer = class_1921.method_23576(layerTexture);
                    class_4588 layerVertexConsumer = bufferSource.getBuffer(layerRenderLayer);
                    getRenderer().reRender(bakedGeoModel, poseStack, bufferSource, animatable, layerRenderLayer, layerVertexConsumer, partialTick, packedLight, packedOverlay, -1);
                    if (texLayer instanceof TextureLayer textureLayer) {
                        for (String boneName : textureLayer.hideBones()) {
                            bakedGeoModel.getBone(boneName).ifPresent(bone -> bone.setHidden(false));
                        }
                    }
                }

                // Undoes the first-person hiding above so that the next frame starts with the
                // bones visible.
                if (animatable.animorph$isRenderFirstPerson()) {
                    animatable.animorph$getFirstPersonProperty().modelOptions().hideBones().forEach(hiddenBoneName -> {
                        bakedGeoModel.getBone(hiddenBoneName).ifPresent(bone -> setHiddenRecursively(bone, false));
                    });
                }
            }
        });
    }

    /**
     * Does nothing when the animations manager has no baked animations for the layer's model id.
     */
    private void handleLayerAnimations(LayersModel geoModel, IPlayerMorph animatable, String layerModelId, float partialTick) {
        ModelLayer modelLayer = AnimorphClient.getModelsManager().getLayerModel(layerModelId);
        if (AnimorphClient.getAnimationsManager().getBakedAnimations(modelLayer.modelId()) == null) return;

        long layerInstanceId = ExternalUtils.getLayerInstanceId(animatable, modelLayer);
        // Controllers are added only while the manager for this layer's instance id has none.
        // Later frames reuse them rather than registering them again.
        AnimatableManager manager = animatable.getAnimatableInstanceCache().getManagerForId(layerInstanceId);
        if (manager.getAnimationControllers().isEmpty()) {
            GeckoUtils.getRegisteredControllers(modelLayer.controllers(), animatable).forEach(manager::addController);
        }

        AnimationState<IPlayerData> animState = new AnimationState(animatable, 0, 0, partialTick, false);
        // The layer model id travels in the animation state under CustomDataTickets.LAYER_ID.
        animState.setData(CustomDataTickets.LAYER_ID, layerModelId);
        geoModel.handleAnimations(animatable, layerInstanceId, animState, partialTick);
    }

    /**
     * Applies the flag to the bone and then depth-first to every descendant; recursion depth
     * equals the depth of the bone tree.
     */
    private void setHiddenRecursively(@NotNull GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) {
            setHiddenRecursively(child, hidden);
        }
    }

    /**
     * Bones are matched by name against the morph model. Layer bones with no same-named morph bone
     * keep their animated values.
     */
    private void syncArmorAnimation(@NotNull GeoModel<?> geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            GeoBone modelBone = model.getAnimationProcessor().getBone(geoBone.getName());
            if (modelBone == null) return;

            geoBone.updateRotation(modelBone.getRotX(), modelBone.getRotY(), modelBone.getRotZ());
            geoBone.updatePosition(modelBone.getPosX(), modelBone.getPosY(), modelBone.getPosZ());
            geoBone.updateScale(modelBone.getScaleX(), modelBone.getScaleY(), modelBone.getScaleZ());
            geoBone.updatePivot(modelBone.getPivotX(), modelBone.getPivotY(), modelBone.getPivotZ());
        });
    }
}
