/*
 * Draws a morph's extra layers onto its first-person arms. Model layers are split by shape. Those
 * whose baked model has a right_arm or left_arm bone are suits, and only their arm bones are
 * drawn. Those with neither are accessories and are drawn whole. Both kinds run their layer
 * animations through one shared LayersModel. Any texture layers a model layer lists are then drawn
 * over it. Bone hidden flags are set just before a draw and cleared just after, so a later pass
 * over the same bones starts from unhidden bones.
 */
package me.calrotia.animorph.client.renderer.layers.arms;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.ArmModel;
import me.calrotia.animorph.client.models.layers.LayersModel;
import me.calrotia.animorph.client.utils.CustomDataTickets;
import me.calrotia.animorph.client.utils.ExternalUtils;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;

import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ArmLayersRenderLayer extends GeoRenderLayer<IPlayerArm> {

    /**
     * Shared by all model layers. It is switched to each layer's model id before that layer's
     * baked model is fetched and animated.
     */
    private final LayersModel layersModel;
    /**
     * Arm model whose current bone transforms are copied onto suit layers.
     */
    private final ArmModel model;

    public ArmLayersRenderLayer(GeoRenderer<IPlayerArm> renderer, ArmModel model) {
        super(renderer);
        this.model = model;
        this.layersModel = new LayersModel();
    }

    /**
     * Draws the given bone and its children once for each texture layer of the morph, using that
     * layer's texture. A layer is skipped if it has no registered ILayer, is hidden in first
     * person, or has no loaded texture.
     */
    public void renderArmTextureLayer(class_4587 poseStack, GeoBone bone, IPlayerArm animatable, class_4597 bufferSource, int packedLight,
                                      float partialTick, int packedOverlay) {
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers().forEach((textureLayer) -> {
            ILayer layerModel = AnimorphClient.getModelsManager().getLayer(textureLayer);
            if (layerModel == null || !layerModel.showFirstPerson()) return;

            class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);
            if (texture == null) return;
            class_1921 renderLayer = class_1921.method_23576(texture);
            class_4588 vertexConsumer = bufferSource.getBuffer(renderLayer);

            getRenderer().renderRecursively(poseStack, animatable, bone, renderLayer, bufferSource, vertexConsumer,
                    true, partialTick, packedLight, packedOverlay, -1);
        });
    }

    /**
     * For each visible model layer with an arm bone, draws the bone for arm (its method_15434 name
     * plus "_arm"). When bothArms is set, it also draws the bone for arm.method_5928(). Each of
     * the layer's texture layers is then drawn over the same bones.
     */
    public void renderSuitLayers(class_4587 poseStack, IPlayerArm animatable, class_4597 bufferSource, int packedLight,
                                 float partialTick, int packedOverlay, class_1306 arm, boolean bothArms) {
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers().forEach((modelLayer) -> {
            ModelLayer layerModel = AnimorphClient.getModelsManager().getLayerModel(modelLayer);
            if (layerModel == null || !layerModel.showFirstPerson()) return;

            layersModel.setCurrentLayerModelId(layerModel.modelId());
            BakedGeoModel bakedGeoModel = layersModel.getBakedModel(layerModel.modelId(), animatable);
            if (bakedGeoModel == null) return;

            // A layer with neither arm bone is left to renderAccessoryLayers, which accepts only
            // that case. Each model layer is therefore drawn by exactly one of the two methods.
            boolean hasRightArm = bakedGeoModel.getBone("right_arm").isPresent();
            boolean hasLeftArm = bakedGeoModel.getBone("left_arm").isPresent();
            if (!hasRightArm && !hasLeftArm) return;

            class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModel.modelId());
            // Falls back to the player's own texture from method_52814 when no layer texture is
            // loaded.
            class_1921 renderLayer = class_1921.method_23576(texture == null ? animatable.animorph$getPlayer().method_52814().comp_1626() : texture);
            class_4588 vertexConsumer = bufferSource.getBuffer(renderLayer);

            // Animations run first and the arm pose is copied second. For bones sharing a name
            // with the arm model, the arm's values are the last ones written before drawing.
            handleLayerAnimations(animatable, layerModel, partialTick);
            syncArmorAnimation(bakedGeoModel);

            // The model layer's hideBones apply only when it has texture layers, and only during
            // the base draw. They are unhidden again before the texture layers are drawn.
            if (!layerModel.textureLayers().isEmpty()) {
                for (String boneName : layerModel.hideBones()) {
                    bakedGeoModel.getBone(boneName).ifPresent((b) -> b.setHidden(true));
                }
            }

            bakedGeoModel.getBone(arm.method_15434() + "_arm").ifPresent((b) -> {
                // Explicitly unhidden, so an arm bone listed in hideBones is still drawn.
                b.setHidden(false);
                getRenderer().renderRecursively(poseStack, animatable, b, renderLayer, bufferSource, vertexConsumer,
                        true, partialTick, packedLight, packedOverlay, -1);
            });

            if (bothArms) {
                bakedGeoModel.getBone(arm.method_5928().method_15434() + "_arm").ifPresent((b) -> {
                    b.setHidden(false);
                    getRenderer().renderRecursively(poseStack, animatable, b, renderLayer, bufferSource, vertexConsumer,
                            true, partialTick, packedLight, packedOverlay, -1);
                });
            }

            // TextureLayer rendering:
            if (!layerModel.textureLayers().isEmpty()) {
                for (String boneName : layerModel.hideBones()) {
                    bakedGeoModel.getBone(boneName).ifPresent((b) -> b.setHidden(false));
                }
            }

            // Each texture layer's own hideBones are hidden only for its draw and restored right
            // after, so one texture layer's hiding never affects the next. Layers without a loaded
            // texture are skipped before any hiding happens.
            for (String textureLayerId : layerModel.textureLayers()) {
                ILayer texLayer = AnimorphClient.getModelsManager().getLayer(textureLayerId);
                class_2960 layerTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayerId);
                if (layerTexture == null) continue;

                if (texLayer instanceof TextureLayer) {
                    for (String boneName : ((TextureLayer) texLayer).hideBones()) {
                        bakedGeoModel.getBone(boneName).ifPresent((b) -> b.setHidden(true));
                    }
                }

                class_1921 layerRenderLayer = class_1921.method_23576(layerTexture);
                class_4588 layerVertexConsumer = bufferSource.getBuffer(layerRenderLayer);

                bakedGeoModel.getBone(arm.method_15434() + "_arm").ifPresent((b) ->
                        getRenderer().renderRecursively(poseStack, animatable, b, layerRenderLayer, bufferSource,
                                layerVertexConsumer, true, partialTick, packedLight, packedOverlay, -1));

                if (bothArms) {
                    bakedGeoModel.getBone(arm.method_5928().method_15434() + "_arm").ifPresent((b) ->
                            getRenderer().renderRecursively(poseStack, animatable, b, layerRenderLayer, bufferSource,
                                    layerVertexConsumer, true, partialTick, packedLight, packedOverlay, -1));
                }

                if (texLayer instanceof TextureLayer) {
                    for (String boneName : ((TextureLayer) texLayer).hideBones()) {
                        bakedGeoModel.getBone(boneName).ifPresent((b) -> b.setHidden(false));
                    }
                }
            }
        });
    }

    /**
     * Counterpart of renderSuitLayers for model layers with no right_arm or left_arm bone. All
     * top-level bones are unhidden and the whole baked model is drawn with actuallyRender,
     * followed by one reRender pass per texture layer.
     */
    public void renderAccessoryLayers(class_4587 poseStack, IPlayerArm animatable, class_4597 bufferSource, int packedLight,
                                      float partialTick, int packedOverlay) {
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers().forEach((modelLayer) -> {
            ModelLayer layerModel = AnimorphClient.getModelsManager().getLayerModel(modelLayer);
            if (layerModel == null || !layerModel.showFirstPerson()) return;

            layersModel.setCurrentLayerModelId(layerModel.modelId());
            BakedGeoModel bakedGeoModel = layersModel.getBakedModel(layerModel.modelId(), animatable);
            if (bakedGeoModel == null) return;

            boolean hasRightArm = bakedGeoModel.getBone("right_arm").isPresent();
            boolean hasLeftArm = bakedGeoModel.getBone("left_arm").isPresent();
            if (hasRightArm || hasLeftArm) return;

            class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModel.modelId());
            class_1921 renderLayer = class_1921.method_23576(texture == null ? animatable.animorph$getPlayer().method_52814().comp_1626() : texture);
            class_4588 vertexConsumer = bufferSource.getBuffer(renderLayer);

            bakedGeoModel.topLevelBones().forEach((b) -> b.setHidden(false));

            // For a layer without baked animations, bones registered in layersModel's animation
            // processor are reset to their initial snapshots instead. This stops them from keeping
            // a pose from an earlier animated draw.
            if (AnimorphClient.getAnimationsManager().getBakedAnimations(layerModel.modelId()) != null) {
                handleLayerAnimations(animatable, layerModel, partialTick);
            } else {
                cleanAnimations(layersModel);
            }

            if (!layerModel.textureLayers().isEmpty()) {
                for (String boneName : layerModel.hideBones()) {
                    bakedGeoModel.getBone(boneName).ifPresent((b) -> b.setHidden(true));
                }
            }

            getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, renderLayer, bufferSource, vertexConsumer,
                    true, partialTick, packedLight, packedOverlay, -1);

            if (!layerModel.textureLayers().isEmpty()) {
                for (String boneName : layerModel.hideBones()) {
                    bakedGeoModel.getBone(boneName).ifPresent((b) -> b.setHidden(false));
                }
            }

            for (String textureLayerId : layerModel.textureLayers()) {
                ILayer texLayer = AnimorphClient.getModelsManager().getLayer(textureLayerId);
                class_2960 layerTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayerId);
                if (layerTexture == null) continue;

                if (texLayer instanceof TextureLayer) {
                    for (String boneName : ((TextureLayer) texLayer).hideBones()) {
                        bakedGeoModel.getBone(boneName).ifPresent((b) -> b.setHidden(true));
                    }
                }

                class_1921 layerRenderLayer = class_1921.method_23576(layerTexture);
                class_4588 layerVertexConsumer = bufferSource.getBuffer(layerRenderLayer);

                // Draws the whole model again with the texture layer's render type. The bone
                // hiding around this call limits what the pass covers.
                getRenderer().reRender(bakedGeoModel, poseStack, bufferSource, animatable, layerRenderLayer,
                        layerVertexConsumer, partialTick, packedLight, packedOverlay, -1);

                if (texLayer instanceof TextureLayer) {
                    for (String boneName : ((TextureLayer) texLayer).hideBones()) {
                        bakedGeoModel.getBone(boneName).ifPresent((b) -> b.setHidden(false));
                    }
                }
            }
        });
    }

    /**
     * Runs only for layers that have baked animations and players that implement IPlayerMorph.
     * Each layer instance gets its own AnimatableManager keyed by getLayerInstanceId. Controllers
     * are added only while that manager has none, so they are registered once rather than every
     * frame.
     */
    private void handleLayerAnimations(IPlayerArm animatable, ModelLayer modelLayer, float partialTick) {
        if (AnimorphClient.getAnimationsManager().getBakedAnimations(modelLayer.modelId()) == null) return;

        if (animatable.animorph$getPlayer() instanceof IPlayerMorph morph) {
            long layerInstanceId = ExternalUtils.getLayerInstanceId(morph, modelLayer);
            AnimatableManager manager = morph.getAnimatableInstanceCache().getManagerForId(layerInstanceId);

            if (manager.getAnimationControllers().isEmpty()) {
                GeckoUtils.getRegisteredControllers(modelLayer.controllers(), animatable).forEach(manager::addController);
            }

            // Both motion values are zero and the moving flag is false. The layer's id is attached
            // as data under CustomDataTickets.LAYER_ID before animating.
            AnimationState<IPlayerData> animState = new AnimationState<>(morph, 0.0F, 0.0F, partialTick, false);
            animState.setData(CustomDataTickets.LAYER_ID, modelLayer.id());
            this.layersModel.handleAnimations(morph, layerInstanceId, animState, partialTick);
        }
    }

    /**
     * For each registered bone that has changed since the last reset, restores its rotation,
     * position (from the snapshot offsets) and scale to the initial snapshot, then clears the
     * change flags. Bones without a snapshot are skipped. Pivot is left as it is.
     */
    private void cleanAnimations(GeoModel<?> geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach((geoBone) -> {
            BoneSnapshot snapshot = geoBone.getInitialSnapshot();
            if (snapshot == null) return;

            if (geoBone.hasRotationChanged())
                geoBone.updateRotation(snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ());
            if (geoBone.hasPositionChanged())
                geoBone.updatePosition(snapshot.getOffsetX(), snapshot.getOffsetY(), snapshot.getOffsetZ());
            if (geoBone.hasScaleChanged())
                geoBone.updateScale(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());

            geoBone.resetStateChanges();
        });
    }

    /**
     * Copies the rotation, position, scale and pivot of every registered arm-model bone onto the
     * same-named bone of the given layer model. Bones the layer model lacks are skipped.
     */
    private void syncArmorAnimation(BakedGeoModel bakedModel) {
        model.getAnimationProcessor().getRegisteredBones().forEach((geoBone) -> {
            GeoBone modelBone = bakedModel.getBone(geoBone.getName()).orElse(null);
            if (modelBone == null) return;

            modelBone.updateRotation(geoBone.getRotX(), geoBone.getRotY(), geoBone.getRotZ());
            modelBone.updatePosition(geoBone.getPosX(), geoBone.getPosY(), geoBone.getPosZ());
            modelBone.updateScale(geoBone.getScaleX(), geoBone.getScaleY(), geoBone.getScaleZ());
            modelBone.updatePivot(geoBone.getPivotX(), geoBone.getPivotY(), geoBone.getPivotZ());
        });
    }
}
