/*
 * Draws a morph's extra layers after the main model: first texture layers, which re-render the
 * main baked model with other textures, then model layers, each with its own baked geometry and
 * optional texture layers on top. Layer ids come from the morph's model property and are put in
 * order by LayerRenderTypes.orderForRender, using each layer's render type and a camera distance.
 * A layer whose render type is deferred is not drawn at once. It is queued in DeferredLayerQueue
 * with its pose and a callback that primes the renderer and draws later. Before drawing, a model
 * layer runs its own animation controllers, then copies bone transforms from the main morph model.
 * Bones are hidden only for the length of one pass, and the tracked bone states are cached per
 * player.
 */
package me.calrotia.animorph.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.cache.BoneContextCache;
import me.calrotia.animorph.client.cache.BoneLookupCache;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.LayerEmoteState;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.layers.LayersModel;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;
import me.calrotia.animorph.client.utils.CustomDataTickets;
import me.calrotia.animorph.client.utils.ExternalUtils;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MorphLayersRenderLayer extends GeoRenderLayer<IPlayerMorph> {

    /**
     * Main morph model; its animated bones are the source copied onto each model layer's bones.
     */
    private final PlayerMorphModel model;
    /**
     * One LayersModel is shared by every model layer; setCurrentLayerModelId must be called before
     * it serves a given layer.
     */
    private final LayersModel layersModel;
    /**
     * Kept with its concrete type so deferred callbacks can call primeForDeferredReplay.
     */
    private final PlayerMorphRenderer playerRenderer;

    public MorphLayersRenderLayer(PlayerMorphRenderer entityRendererIn, PlayerMorphModel model) {
        super(entityRendererIn);
        this.model = model;
        this.layersModel = new LayersModel();
        this.playerRenderer = entityRendererIn;
    }

    @Override
    public void render(PoseStack poseStack, IPlayerMorph animatable, BakedGeoModel bakedModel, @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Texture layers on the main model are drawn or queued before any model layer.
        renderTextureLayer(poseStack, bakedModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
        renderModelLayer(poseStack, this.layersModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
    }

    /**
     * Re-renders the main baked model once per texture layer, in the order orderForRender gives,
     * using each layer's texture, render type and color.
     */
    private void renderTextureLayer(PoseStack poseStack, BakedGeoModel bakedGeoModel, IPlayerMorph animatable, MultiBufferSource bufferSource, int packedLight, float partialTick, int packedOverlay) {
        if (bakedGeoModel == null) return;

        // Bone visibility on the main model is reset from the player's model-part settings before
        // these passes reuse it.
        restoreHiddenOverlayBones(animatable, bakedGeoModel);

        // One distance is taken for the whole main model and reused for every texture layer, so
        // among them only render type affects their order.
        final double distanceSq = LayerRenderTypes.cameraDistanceSq(bakedGeoModel);
        final List<String> textureLayerIds = LayerRenderTypes.orderForRender(
                animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers(),
                id -> {
                    ILayer tex = AnimorphClient.getModelsManager().getLayer(id);
                    // Unknown ids and layers that are not TextureLayer give a null render type to
                    // the ordering.
                    return tex instanceof TextureLayer t ? t.renderType() : null;
                },
                id -> distanceSq
        );

        textureLayerIds.forEach(textureLayer -> {
            final ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);
            // A layer with no loaded texture is skipped entirely, including its color and render
            // type lookup.
            if (texture == null) return;

            final ILayer texLayer = AnimorphClient.getModelsManager().getLayer(textureLayer);
            final int color = resolveLayerColor(animatable, textureLayer, texLayer);
            final String rt = texLayer instanceof TextureLayer t ? t.renderType() : null;
            final RenderType renderLayer = LayerRenderTypes.resolve(rt, texture);

            // Deferred layers capture the top-level bones, the current pose and the distance; at
            // replay the callback takes its buffer from the replay's source, not from this call's
            // bufferSource.
            if (LayerRenderTypes.isDeferred(rt)) {
                DeferredLayerQueue.enqueue(
                        bakedGeoModel.topLevelBones(),
                        poseStack,
                        distanceSq,
                        (stack, src) -> {
                            VertexConsumer consumer = src.getBuffer(renderLayer);
                            playerRenderer.primeForDeferredReplay(animatable.animorph$getPlayer());
                            this.getRenderer().reRender(bakedGeoModel, stack, src, animatable, renderLayer, consumer, partialTick, packedLight, packedOverlay, color);
                        }
                );
                // Returning here means a deferred layer is never also drawn immediately.
                return;
            }

            final VertexConsumer vertexConsumer = bufferSource.getBuffer(renderLayer);
            this.getRenderer().reRender(bakedGeoModel, poseStack, bufferSource, animatable, renderLayer, vertexConsumer, partialTick, packedLight, packedOverlay, color);
        });
    }

    /** Resets the visibility of bones hidden by texture layers (and their "_2" overlay variants)
     * according to the player's shown model parts. */
    private void restoreHiddenOverlayBones(IPlayerMorph animatable, BakedGeoModel bakedGeoModel) {
        final AbstractClientPlayer player = animatable.animorph$getPlayer();
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers().forEach(textureLayer -> {
            final ILayer layer = AnimorphClient.getModelsManager().getLayer(textureLayer);
            if (!(layer instanceof TextureLayer texLayer)) return;
            for (String boneName : texLayer.hideBones()) {
                restoreOverlayBone(bakedGeoModel, player, boneName);
                restoreOverlayBone(bakedGeoModel, player, boneName + "_2");
            }
        });
    }

    /**
     * Example: a bone name that getPlayerModelPart maps to no part ends up shown; one that maps to
     * a part the player has turned off ends up hidden.
     */
    private void restoreOverlayBone(BakedGeoModel bakedGeoModel, AbstractClientPlayer player, String boneName) {
        BoneLookupCache.getBone(bakedGeoModel, boneName).ifPresent(bone -> {
            final PlayerModelPart part = PlayerMorphRenderer.getPlayerModelPart(boneName);
            bone.setHidden(!(part == null || player.isModelPartShown(part)));
        });
    }

    /**
     * For each ordered model layer this resolves its baked model, animates it, syncs it to the
     * main model, draws it, then draws its texture layers and caches tracked bones.
     */
    private void renderModelLayer(PoseStack poseStack, LayersModel geoModel, IPlayerMorph animatable, MultiBufferSource bufferSource, int packedLight, float partialTick, int packedOverlay) {
        if (geoModel == null) return;

        final List<String> modelLayerIds = LayerRenderTypes.orderForRender(
                animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers(),
                id -> {
                    ILayer layer = AnimorphClient.getModelsManager().getLayer(id);
                    return layer instanceof ModelLayer m ? m.renderType() : null;
                },
                id -> {
                    ILayer layer = AnimorphClient.getModelsManager().getLayer(id);
                    if (layer instanceof ModelLayer ml && ml.modelId() != null) {
                        return LayerRenderTypes.cameraDistanceSq(geoModel.getBakedModel(ml.modelId(), animatable));
                    }
                    return 0d;
                }
        );
        modelLayerIds.forEach(modelLayer -> {
            final ILayer layer = AnimorphClient.getModelsManager().getLayer(modelLayer);
            if (!(layer instanceof ModelLayer modelLayerT)) return;

            final String modelId = modelLayerT.modelId();
            if (modelId == null) return;

            // Must come before getBakedModel and handleLayerAnimations so the shared LayersModel
            // resolves this layer's model.
            geoModel.setCurrentLayerModelId(modelId);
            final BakedGeoModel bakedGeoModel = geoModel.getBakedModel(modelId, animatable);
            if (bakedGeoModel == null) return;

            // The texture is looked up by the model id; when it is null, the player's skin texture
            // is used at 310.
            final ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(modelId);
            handleLayerAnimations(geoModel, animatable, modelLayer, partialTick, animatable.animorph$isRenderFirstPerson());
            // Sync runs after animation, so for bones found in the main model and not excluded,
            // the main model's transforms replace the layer's animated values.
            syncArmorAnimation(geoModel, layer.syncExclusions());

            // In first person the configured bones and their whole subtrees are hidden; they are
            // shown again after all passes of this layer.
            if (animatable.animorph$isRenderFirstPerson()) {
                animatable.animorph$getFirstPersonProperty().modelOptions().hideBones().forEach(bone -> BoneLookupCache.getBone(bakedGeoModel, bone).ifPresent(root -> setHiddenRecursively(root, true)));
            }

            // A layer's hideBones apply only to its base pass, and only when it has texture
            // layers; they are unhidden before the texture passes.
            if (!modelLayerT.textureLayers().isEmpty()) {
                for (String boneName : modelLayerT.hideBones()) {
                    BoneLookupCache.getBone(bakedGeoModel, boneName).ifPresent(bone -> bone.setHidden(true));
                }
            }

            final RenderType renderLayer = LayerRenderTypes.resolve(
                    modelLayerT.renderType(),
                    texture != null ? texture : animatable.animorph$getPlayer().getSkin().texture());
            final int modelColor = resolveLayerColor(animatable, modelLayer, modelLayerT);

            if (LayerRenderTypes.isDeferred(modelLayerT.renderType())) {
                // Deferred model layers sort by the distance of their own geometry, not the main
                // model's.
                final double modelDistanceSq = LayerRenderTypes.cameraDistanceSq(bakedGeoModel);
                DeferredLayerQueue.enqueue(bakedGeoModel.topLevelBones(), poseStack, modelDistanceSq,
                        (stack, src) -> {
                            VertexConsumer vc = src.getBuffer(renderLayer);
                            playerRenderer.primeForDeferredReplay(animatable.animorph$getPlayer());
                            this.getRenderer().actuallyRender(stack, animatable, bakedGeoModel, renderLayer, src, vc, true, partialTick, packedLight, packedOverlay, modelColor);
                        });
            } else {
                final VertexConsumer vertexConsumer = bufferSource.getBuffer(renderLayer);
                this.getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, renderLayer, bufferSource, vertexConsumer, true, partialTick, packedLight, packedOverlay, modelColor);
            }

            if (!modelLayerT.textureLayers().isEmpty()) {
                for (String boneName : modelLayerT.hideBones()) {
                    BoneLookupCache.getBone(bakedGeoModel, boneName).ifPresent(bone -> bone.setHidden(false));
                }
            }

            // Apply all texture layers
            for (String textureLayer : modelLayerT.textureLayers()) {
                // Each texture layer on a model layer is drawn as a re-render of that layer's
                // baked model, with its own hidden bones.
                final ILayer texLayer = AnimorphClient.getModelsManager().getLayer(textureLayer);
                final ResourceLocation textureRes = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);
                // Skipping before any bones are hidden keeps hide and unhide calls paired.
                if (textureRes == null) continue;

                if (texLayer instanceof TextureLayer texL) {
                    for (String boneName : texL.hideBones()) {
                        BoneLookupCache.getBone(bakedGeoModel, boneName).ifPresent(bone -> bone.setHidden(true));
                    }
                }

                // A null or unknown texture layer still renders, with color -1 unless an emote
                // override exists.
                final int texLayerColor = resolveLayerColor(animatable, textureLayer, texLayer);
                final String texLayerRt = texLayer instanceof TextureLayer tl ? tl.renderType() : null;
                final RenderType texLayerRenderType = LayerRenderTypes.resolve(texLayerRt, textureRes);

                if (LayerRenderTypes.isDeferred(texLayerRt)) {
                    final double subDistanceSq = LayerRenderTypes.cameraDistanceSq(bakedGeoModel);
                    DeferredLayerQueue.enqueue(
                            bakedGeoModel.topLevelBones(),
                            poseStack,
                            subDistanceSq,
                            (stack, src) -> {
                                VertexConsumer subVc = src.getBuffer(texLayerRenderType);
                                playerRenderer.primeForDeferredReplay(animatable.animorph$getPlayer());
                                this.getRenderer().reRender(bakedGeoModel, stack, src, animatable, texLayerRenderType, subVc, partialTick, packedLight, packedOverlay, texLayerColor);
                            }
                    );
                } else {
                    final VertexConsumer texVertexConsumer = bufferSource.getBuffer(texLayerRenderType);
                    this.getRenderer().reRender(bakedGeoModel, poseStack, bufferSource, animatable, texLayerRenderType, texVertexConsumer, partialTick, packedLight, packedOverlay, texLayerColor);
                }

                // Unhiding here means the next texture layer starts from the same visibility.
                if (texLayer instanceof TextureLayer texL) {
                    for (String boneName : texL.hideBones()) {
                        BoneLookupCache.getBone(bakedGeoModel, boneName).ifPresent(bone -> bone.setHidden(false));
                    }
                }
            }

            if (animatable.animorph$isRenderFirstPerson()) {
                animatable.animorph$getFirstPersonProperty().modelOptions().hideBones().forEach(bone -> BoneLookupCache.getBone(bakedGeoModel, bone).ifPresent(root -> setHiddenRecursively(root, false)));
            }

            // Cache the tracked bones of this layer
            cacheLayerBoneWorldPositions(animatable.animorph$getPlayer().getUUID(), modelLayer, bakedGeoModel, animatable.animorph$isRenderFirstPerson());
        });
    }

    /** Resolves the color for a layer, preferring emote color override over static color. */
    private int resolveLayerColor(IPlayerMorph animatable, String layerId, ILayer layer) {
        // Example: a state with color override 0xFFFF0000 gives that value even when the layer has
        // a static color; no state or a null override falls back to layer.color(), and a null
        // layer gives -1.
        LayerEmoteState state = animatable.animorph$getModel().getData().getLayersEmoteState().getLayer(layerId);
        if (state != null && state.getColorOverride() != null) return state.getColorOverride();
        return layer != null ? layer.color() : -1;
    }

    /** Stores the current state and a timestamped snapshot of every tracked bone of the layer. */
    private void cacheLayerBoneWorldPositions(UUID playerId, String layerModelId, BakedGeoModel bakedGeoModel, boolean isFirstPerson) {
        // A single timestamp is shared by every snapshot taken in this call, so all bones of one
        // layer and frame line up.
        final long frame = System.nanoTime();

        // Only bones tracked for this player, layer and view are stored; tracked names the model
        // lacks are skipped.
        for (String boneName : BoneContextCache.getTrackedBones(playerId, layerModelId, isFirstPerson)) {
            BoneLookupCache.getBone(bakedGeoModel, boneName).ifPresent(bone -> {
                BoneContextCache.put(playerId, layerModelId, bone.getName(), isFirstPerson, bone);
                BoneContextCache.putSnapshot(playerId, layerModelId, bone.getName(), isFirstPerson, bone, frame);
            });
        }
    }

    /**
     * Runs the layer's animation controllers against the shared LayersModel under an instance id
     * of its own.
     */
    private void handleLayerAnimations(LayersModel geoModel, IPlayerMorph animatable, String layerModelId, float partialTick, boolean isFirstPerson) {
        final ModelLayer layerProp = AnimorphClient.getModelsManager().getLayerModel(layerModelId);

        // A layer model without baked animations is not animated, and its bones keep whatever
        // transforms they already had.
        if (AnimorphClient.getAnimationsManager().getBakedAnimations(layerProp.modelId()) == null) return;

        // First-person controllers are used only in first person and only when the layer defines
        // some; otherwise the regular controllers run.
        final boolean useFp = isFirstPerson && !layerProp.fpControllers().isEmpty();
        // The instance id depends on useFp, so first- and third-person views keep separate
        // managers and controllers.
        long layerInstanceId = ExternalUtils.getLayerInstanceId(animatable, layerProp, useFp);

        AnimatableManager<?> manager = animatable.getAnimatableInstanceCache().getManagerForId(layerInstanceId);

        // Controllers are registered lazily on first use of a manager; later frames reuse them
        // because the list is no longer empty.
        if (manager.getAnimationControllers().isEmpty()) {
            Set<String> controllerIds = useFp ? layerProp.fpControllers() : layerProp.controllers();
            GeckoUtils.getRegisteredControllers(controllerIds, animatable).forEach(manager::addController);
        }

        // The state has zero limb swing, zero swing amount and isMoving false; the layer id
        // travels as custom data so controllers can tell layers apart.
        AnimationState<IPlayerData> animState = new AnimationState<>(animatable, 0, 0, partialTick, false);
        animState.setData(CustomDataTickets.LAYER_ID, layerModelId);

        geoModel.handleAnimations(animatable, layerInstanceId, animState, partialTick);
    }

    /**
     * Visits the whole subtree below the given bone, so hiding a root also hides every descendant.
     */
    private void setHiddenRecursively(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        bone.getChildBones().forEach(childBone -> setHiddenRecursively(childBone, hidden));
    }

    private void syncArmorAnimation(GeoModel<?> geoModel, Set<String> exclusions) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            // Excluded bone names keep the transforms set by the layer's own animation.
            if (exclusions.contains(geoBone.getName())) return;

            GeoBone modelBone = this.model.getAnimationProcessor().getBone(geoBone.getName());
            // Layer bones with no counterpart in the main model are left untouched.
            if (modelBone == null) return;

            geoBone.updateRotation(modelBone.getRotX(), modelBone.getRotY(), modelBone.getRotZ());
            geoBone.updatePosition(modelBone.getPosX(), modelBone.getPosY(), modelBone.getPosZ());
            geoBone.updateScale(modelBone.getScaleX(), modelBone.getScaleY(), modelBone.getScaleZ());
            geoBone.updatePivot(modelBone.getPivotX(), modelBone.getPivotY(), modelBone.getPivotZ());
        });
    }
}
