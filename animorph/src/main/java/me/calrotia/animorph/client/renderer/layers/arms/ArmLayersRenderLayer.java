/*
 * Draws a morphed player's first-person arm together with its extra layers. There are three kinds:
 * texture overlays on a given arm bone, model layers that contain a right_arm or left_arm bone
 * (suit layers), and model layers that contain neither (accessory layers). Each public method
 * sorts the morph's layer ids with LayerRenderTypes.orderForRender, using render type and squared
 * camera distance. It then looks up each layer's definition and texture in the AnimorphClient
 * managers, resolves a RenderType and draws through the parent GeckoLib renderer. One LayersModel
 * is shared by all layers and is retargeted per layer before use. Bone hidden flags are switched
 * on around each pass and switched off again afterwards, so the next layer starts from visible
 * bones.
 */
package me.calrotia.animorph.client.renderer.layers.arms;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.cache.BoneContextCache;
import me.calrotia.animorph.client.cache.BoneLookupCache;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.ArmModel;
import me.calrotia.animorph.client.models.LayerEmoteState;
import me.calrotia.animorph.client.models.layers.LayersModel;
import me.calrotia.animorph.client.renderer.layers.LayerRenderTypes;
import me.calrotia.animorph.client.utils.CustomDataTickets;
import me.calrotia.animorph.client.utils.ExternalUtils;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Extends GeoRenderLayer so that getRenderer() returns the arm renderer, which does every draw in
 * this class.
 */
public class ArmLayersRenderLayer extends GeoRenderLayer<IPlayerArm> {
    /**
     * A single LayersModel serves every model layer; each render loop points it at the current
     * layer id before fetching, animating or drawing, so it stays set to the last layer handled.
     */
    private final LayersModel layersModel;
    /**
     * The animated arm model; its registered bones are the source of the transforms copied onto
     * suit layers.
     */
    private final ArmModel model;

    public ArmLayersRenderLayer(GeoRenderer<IPlayerArm> originalRenderer, ArmModel model) {
        super(originalRenderer);

        this.model = model;
        this.layersModel = new LayersModel();
    }

    /**
     * Draws every texture layer of the morph over the given bone and its children. The camera
     * distance is computed once from that bone and given to every layer, so the ordering between
     * these layers can differ only by render type.
     */
    public void renderArmTextureLayer(PoseStack poseStack, GeoBone bone, IPlayerArm animatable, MultiBufferSource bufferSource, int packedLight, float partialTick, int packedOverlay) {
        double distanceSq = LayerRenderTypes.cameraDistanceSq(bone);
        List<String> textureLayerIds = LayerRenderTypes.orderForRender(
                animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers(),
                textureLayer -> {
                    ILayer layerModel = AnimorphClient.getModelsManager().getLayer(textureLayer);
                    // Only a TextureLayer carries a render type key; any other layer kind, or an
                    // id with no layer, gives a null key.
                    return layerModel instanceof TextureLayer tl ? tl.renderType() : null;
                },
                textureLayer -> distanceSq);
        textureLayerIds.forEach((textureLayer) -> {
            ILayer layerModel = AnimorphClient.getModelsManager().getLayer(textureLayer);

            // Layers missing from the manager, or not meant for first person, are skipped, and so
            // are those with no loaded texture.
            if (layerModel == null || !layerModel.showFirstPerson()) return;
            ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);
            if (texture == null) return;

            int texColor = resolveLayerColor(animatable, textureLayer, layerModel);
            String renderTypeKey = layerModel instanceof TextureLayer tl ? tl.renderType() : null;
            RenderType renderLayer = LayerRenderTypes.resolve(renderTypeKey, texture);
            VertexConsumer vertexConsumer = bufferSource.getBuffer(renderLayer);

            // GeckoLib's re-render flag is passed as true; the tint comes from the emote override
            // or the layer's own colour.
            this.getRenderer().renderRecursively(poseStack, animatable, bone, renderLayer, bufferSource, vertexConsumer,
                    true, partialTick, packedLight, packedOverlay, texColor);
        });
    }

    /**
     * Draws model layers that have an arm bone, limited to the arm bones. `arm` picks the main
     * side and `bothArms` adds the opposite one. For sorting, a layer that is missing or has no
     * model id counts as distance 0.
     */
    public void renderSuitLayers(PoseStack poseStack, IPlayerArm animatable, MultiBufferSource bufferSource, int packedLight, float partialTick, int packedOverlay, HumanoidArm arm, boolean bothArms) {
        List<String> modelLayerIds = LayerRenderTypes.orderForRender(
                animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers(),
                modelLayer -> {
                    ModelLayer layerModel = AnimorphClient.getModelsManager().getLayerModel(modelLayer);
                    return layerModel != null ? layerModel.renderType() : null;
                },
                modelLayer -> {
                    ModelLayer layerModel = AnimorphClient.getModelsManager().getLayerModel(modelLayer);
                    if (layerModel == null || layerModel.modelId() == null) return 0d;
                    return LayerRenderTypes.cameraDistanceSq(layersModel.getBakedModel(layerModel.modelId(), animatable));
                });
        modelLayerIds.forEach((modelLayer) -> {
            ModelLayer layerModel = AnimorphClient.getModelsManager().getLayerModel(modelLayer);

            if (layerModel == null || !layerModel.showFirstPerson()) return;
            // Retargets the shared LayersModel to this layer before its baked model is fetched and
            // animated.
            layersModel.setCurrentLayerModelId(layerModel.modelId());

            BakedGeoModel bakedGeoModel = layersModel.getBakedModel(layerModel.modelId(), animatable);
            if (bakedGeoModel == null) return;
            boolean hasRightArm = BoneLookupCache.getBone(bakedGeoModel, "right_arm").isPresent();
            boolean hasLeftArm = BoneLookupCache.getBone(bakedGeoModel, "left_arm").isPresent();
            // Layers with neither arm bone are left to renderAccessoryLayers, which skips the
            // opposite case, so a model layer is drawn by at most one of the two methods.
            if (!hasRightArm && !hasLeftArm) return;

            ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModel.modelId());
            // Falls back to the player's skin texture when the layer has no texture of its own.
            RenderType renderLayer = LayerRenderTypes.resolve(layerModel.renderType(),
                    texture == null ? animatable.animorph$getPlayer().getSkin().texture() : texture);
            VertexConsumer vertexConsumer = bufferSource.getBuffer(renderLayer);

            // Order matters: the layer's own animation runs first, and the sync then overwrites
            // rotation, position, scale and pivot on every bone that matches an arm-model bone.
            // Only bones in syncExclusions, or bones the arm model lacks, keep the layer's
            // animated pose.
            handleLayerAnimations(animatable, layerModel, partialTick);
            syncArmorAnimation(bakedGeoModel, layerModel.syncExclusions());

            // hideBones applies only when the layer has texture layers on top. They are hidden for
            // the base pass alone and shown again before the texture passes.
            if (!layerModel.textureLayers().isEmpty()) {
                for (String boneName : layerModel.hideBones()) BoneLookupCache.getBone(bakedGeoModel, boneName)
                        .ifPresent(bone -> bone.setHidden(true));
            }

            int modelColor = resolveLayerColor(animatable, layerModel.id(), layerModel);

            // The bone name comes from the arm's serialized name: HumanoidArm.RIGHT gives "right",
            // so the bone is "right_arm". Setting it visible means an arm bone listed in hideBones
            // is still drawn.
            BoneLookupCache.getBone(bakedGeoModel, arm.getSerializedName() + "_arm").ifPresent((bone) -> {
                bone.setHidden(false);
                this.getRenderer().renderRecursively(poseStack, animatable, bone, renderLayer, bufferSource,
                        vertexConsumer, true, partialTick, packedLight, packedOverlay, modelColor);
            });

            if (bothArms) {
                BoneLookupCache.getBone(bakedGeoModel, arm.getOpposite().getSerializedName() + "_arm").ifPresent((bone) -> {
                    bone.setHidden(false);
                    this.getRenderer().renderRecursively(poseStack, animatable, bone, renderLayer, bufferSource,
                            vertexConsumer, true, partialTick, packedLight, packedOverlay, modelColor);
                });
            }
            // Records tracked bone positions after the base pass and before the texture passes,
            // flagged as first person.
            cacheLayerBoneWorldPositions(animatable.animorph$getPlayer().getUUID(), layerModel.id(), bakedGeoModel, true);

            if (!layerModel.textureLayers().isEmpty()) {
                for (String boneName : layerModel.hideBones()) BoneLookupCache.getBone(bakedGeoModel, boneName)
                        .ifPresent(bone -> bone.setHidden(false));
            }

            // Each texture layer is drawn again over the same arm bones. Ids without a texture are
            // skipped. A texture id with no layer definition gets colour -1 and a null render type
            // key.
            for (String textureLayerId : layerModel.textureLayers()) {
                ILayer texLayer = AnimorphClient.getModelsManager().getLayer(textureLayerId);
                ResourceLocation layerTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayerId);
                if (layerTexture == null) continue;

                // A TextureLayer's own hideBones are hidden only for its pass and restored right
                // after it.
                if (texLayer instanceof TextureLayer tl) {
                    for (String boneName : tl.hideBones()) BoneLookupCache.getBone(bakedGeoModel, boneName)
                            .ifPresent(bone -> bone.setHidden(true));
                }

                int subTexColor = resolveLayerColor(animatable, textureLayerId, texLayer);
                String layerRenderTypeKey = texLayer instanceof TextureLayer tl ? tl.renderType() : null;
                RenderType layerRenderLayer = LayerRenderTypes.resolve(layerRenderTypeKey, layerTexture);
                VertexConsumer layerVertexConsumer = bufferSource.getBuffer(layerRenderLayer);

                BoneLookupCache.getBone(bakedGeoModel, arm.getSerializedName() + "_arm").ifPresent(bone ->
                        this.getRenderer().renderRecursively(poseStack, animatable, bone, layerRenderLayer, bufferSource,
                                layerVertexConsumer, true, partialTick, packedLight, packedOverlay, subTexColor));

                if (bothArms) {
                    BoneLookupCache.getBone(bakedGeoModel, arm.getOpposite().getSerializedName() + "_arm").ifPresent(bone ->
                            this.getRenderer().renderRecursively(poseStack, animatable, bone, layerRenderLayer, bufferSource,
                                    layerVertexConsumer, true, partialTick, packedLight, packedOverlay, subTexColor));
                }

                if (texLayer instanceof TextureLayer tl) {
                    for (String boneName : tl.hideBones()) BoneLookupCache.getBone(bakedGeoModel, boneName)
                            .ifPresent(bone -> bone.setHidden(false));
                }
            }
        });
    }

    /**
     * Draws model layers without any arm bone as whole models, through actuallyRender and
     * reRender, instead of drawing bone by bone.
     */
    public void renderAccessoryLayers(PoseStack poseStack, IPlayerArm animatable, MultiBufferSource bufferSource, int packedLight, float partialTick, int packedOverlay) {
        List<String> modelLayerIds = LayerRenderTypes.orderForRender(
                animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers(),
                modelLayer -> {
                    ModelLayer layerModel = AnimorphClient.getModelsManager().getLayerModel(modelLayer);
                    return layerModel != null ? layerModel.renderType() : null;
                },
                modelLayer -> {
                    ModelLayer layerModel = AnimorphClient.getModelsManager().getLayerModel(modelLayer);
                    if (layerModel == null || layerModel.modelId() == null) return 0d;
                    return LayerRenderTypes.cameraDistanceSq(layersModel.getBakedModel(layerModel.modelId(), animatable));
                });
        modelLayerIds.forEach((modelLayer) -> {
            ModelLayer layerModel = AnimorphClient.getModelsManager().getLayerModel(modelLayer);

            if (layerModel == null || !layerModel.showFirstPerson()) return;
            layersModel.setCurrentLayerModelId(layerModel.modelId());

            BakedGeoModel bakedGeoModel = layersModel.getBakedModel(layerModel.modelId(), animatable);
            if (bakedGeoModel == null) return;
            // The exact opposite of the suit check: any layer with a right_arm or left_arm bone is
            // left to renderSuitLayers.
            if (BoneLookupCache.getBone(bakedGeoModel, "right_arm").isPresent() || BoneLookupCache.getBone(bakedGeoModel, "left_arm").isPresent()) return;

            ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModel.modelId());
            RenderType renderLayer = LayerRenderTypes.resolve(layerModel.renderType(),
                    texture == null ? animatable.animorph$getPlayer().getSkin().texture() : texture);
            VertexConsumer vertexConsumer = bufferSource.getBuffer(renderLayer);

            // Make sure bones hidden by an earlier render are visible again
            bakedGeoModel.topLevelBones().forEach((bone) -> bone.setHidden(false));
            // Without baked animations the shared model's registered bones are reset to their
            // initial snapshots, so no transform left over from an earlier layer's animation is
            // drawn here.
            if (AnimorphClient.getAnimationsManager().getBakedAnimations(layerModel.modelId()) != null)
                handleLayerAnimations(animatable, layerModel, partialTick);
            else cleanAnimations(layersModel);


            // As in the suit path, hideBones are hidden only for the base pass, and only when
            // texture layers follow.
            if (!layerModel.textureLayers().isEmpty()) {
                for (String boneName : layerModel.hideBones()) BoneLookupCache.getBone(bakedGeoModel, boneName)
                        .ifPresent(bone -> bone.setHidden(true));
            }

            int accessoryColor = resolveLayerColor(animatable, layerModel.id(), layerModel);
            // The whole baked model is drawn with the layer's texture, or the player's skin when
            // the layer has none.
            this.getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, renderLayer, bufferSource,
                    vertexConsumer, true, partialTick, packedLight, packedOverlay, accessoryColor);
            if (!layerModel.textureLayers().isEmpty()) {
                for (String boneName : layerModel.hideBones()) BoneLookupCache.getBone(bakedGeoModel, boneName)
                        .ifPresent(bone -> bone.setHidden(false));
            }

            for (String textureLayerId : layerModel.textureLayers()) {
                ILayer texLayer = AnimorphClient.getModelsManager().getLayer(textureLayerId);
                ResourceLocation layerTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayerId);
                if (layerTexture == null) continue;

                if (texLayer instanceof TextureLayer tl) {
                    for (String boneName : tl.hideBones()) BoneLookupCache.getBone(bakedGeoModel, boneName)
                            .ifPresent(bone -> bone.setHidden(true));
                }

                int accessoryTexColor = resolveLayerColor(animatable, textureLayerId, texLayer);
                String accessoryRenderTypeKey = texLayer instanceof TextureLayer tl ? tl.renderType() : null;
                RenderType layerRenderLayer = LayerRenderTypes.resolve(accessoryRenderTypeKey, layerTexture);
                VertexConsumer layerVertexConsumer = bufferSource.getBuffer(layerRenderLayer);

                // reRender draws the whole baked model again with each texture layer's texture,
                // render type and colour.
                this.getRenderer().reRender(bakedGeoModel, poseStack, bufferSource, animatable, layerRenderLayer,
                        layerVertexConsumer, partialTick, packedLight, packedOverlay, accessoryTexColor);

                if (texLayer instanceof TextureLayer tl) {
                    for (String boneName : tl.hideBones()) BoneLookupCache.getBone(bakedGeoModel, boneName)
                            .ifPresent(bone -> bone.setHidden(false));
                }
            }

            // Unlike the suit path, bone positions are recorded only after all texture passes have
            // finished.
            cacheLayerBoneWorldPositions(animatable.animorph$getPlayer().getUUID(), layerModel.id(), bakedGeoModel, true);
        });
    }

    /**
     * Returns the emote state's colour override for this layer id when there is one, otherwise the
     * layer's own colour, otherwise -1 (all bits set, which is opaque white in packed ARGB).
     */
    private int resolveLayerColor(IPlayerArm animatable, String layerId, ILayer layer) {
        // An override is looked up only when the player also implements IPlayerMorph; otherwise
        // the layer colour is used.
        if (animatable.animorph$getPlayer() instanceof IPlayerMorph morph) {
            LayerEmoteState emoteState = morph.animorph$getModel().getData().getLayersEmoteState().getLayer(layerId);
            if (emoteState != null && emoteState.getColorOverride() != null) {
                return emoteState.getColorOverride();
            }
        }
        return layer != null ? layer.color() : -1;
    }

    /**
     * Stores only the bones BoneContextCache already tracks for this player, layer and view,
     * storing the bone in BoneContextCache with put and a snapshot with putSnapshot. Every
     * snapshot from one call shares the same nanoTime frame id, so they can be matched as one
     * frame; tracked names missing from the model are skipped.
     */
    private void cacheLayerBoneWorldPositions(UUID playerId, String layerId, BakedGeoModel bakedGeoModel, boolean firstPerson) {
        long frameId = System.nanoTime();
        for (String boneName : BoneContextCache.getTrackedBones(playerId, layerId, firstPerson)) {
            BoneLookupCache.getBone(bakedGeoModel, boneName).ifPresent(bone -> {
                BoneContextCache.put(playerId, layerId, bone.getName(), firstPerson, bone);
                BoneContextCache.putSnapshot(playerId, layerId, bone.getName(), firstPerson, bone, frameId);
            });
        }
    }

    /**
     * Does nothing when the layer's model has no baked animations or the player isn't an
     * IPlayerMorph. It uses the first-person controllers when the layer defines any, and the
     * regular ones otherwise.
     */
    private void handleLayerAnimations(IPlayerArm animatable, ModelLayer modelLayer, float partialTick) {
        if (AnimorphClient.getAnimationsManager().getBakedAnimations(modelLayer.modelId()) == null) return;
        if (animatable.animorph$getPlayer() instanceof IPlayerMorph morph) {
            boolean useFp = !modelLayer.fpControllers().isEmpty();
            long layerInstanceId = ExternalUtils.getLayerInstanceId(morph, modelLayer, useFp);
            // Each layer instance has its own manager. Controllers are added only while it has
            // none, so they are registered once and not on every frame.
            AnimatableManager<?> manager = animatable.getAnimatableInstanceCache().getManagerForId(layerInstanceId);

            if (manager.getAnimationControllers().isEmpty()) {
                Set<String> controllerIds = useFp ? modelLayer.fpControllers() : modelLayer.controllers();
                GeckoUtils.getRegisteredControllers(controllerIds, animatable).forEach(manager::addController);
            }

            // Limb swing and swing amount are 0 and not moving; the layer id is attached as data
            // so that controllers can tell which layer is animating.
            AnimationState<IPlayerData> animState = new AnimationState<>(animatable, 0, 0, partialTick, false);
            animState.setData(CustomDataTickets.LAYER_ID, modelLayer.id());

            layersModel.handleAnimations(animatable, layerInstanceId, animState, partialTick);
        }
    }

    /**
     * For each registered bone with an initial snapshot, restores its rotation, position and scale
     * where those changed, then clears the change flags. A bone without a snapshot is left
     * untouched.
     */
    private void cleanAnimations(GeoModel<?> geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach((geoBone) -> {
            BoneSnapshot snapshot = geoBone.getInitialSnapshot();
            if (snapshot == null) return;

            if (geoBone.hasRotationChanged()) geoBone.updateRotation(
                    snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ());

            if (geoBone.hasPositionChanged()) geoBone.updatePosition(
                    snapshot.getOffsetX(), snapshot.getOffsetY(), snapshot.getOffsetZ());

            if (geoBone.hasScaleChanged()) geoBone.updateScale(
                    snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());

            geoBone.resetStateChanges();
        });
    }

    /**
     * Copies the arm model's current transforms onto same-named bones of the layer model, skipping
     * excluded names and names the layer lacks.
     */
    private void syncArmorAnimation(BakedGeoModel bakedModel, Set<String> exclusions) {
        this.model.getAnimationProcessor().getRegisteredBones().forEach((geoBone) -> {
            if (exclusions.contains(geoBone.getName())) return;

            GeoBone modelBone = BoneLookupCache.getBone(bakedModel, geoBone.getName()).orElse(null);
            if (modelBone == null) return;

            modelBone.updateRotation(geoBone.getRotX(), geoBone.getRotY(), geoBone.getRotZ());
            modelBone.updatePosition(geoBone.getPosX(), geoBone.getPosY(), geoBone.getPosZ());
            modelBone.updateScale(geoBone.getScaleX(), geoBone.getScaleY(), geoBone.getScaleZ());
            // Unlike rotation, position and scale, the pivot has no change check in
            // cleanAnimations; it is copied here every time.
            modelBone.updatePivot(geoBone.getPivotX(), geoBone.getPivotY(), geoBone.getPivotZ());
        });
    }
}
