/*
 * Renders a player as a GeckoLib model in place of the vanilla player model, and handles bone
 * visibility, poly-mesh geometry, text cubes, nametags and the animated camera. defaultRender is
 * the main path: it resolves the baked model and sets bone visibility through preRender. Bones are
 * then drawn through renderRecursively and renderCubesOfBone, which record animated, rest and
 * delta matrices per bone. Skinned poly-mesh draws found during that walk are held back until
 * every bone's delta exists, then handed to PolyMeshGlobalQueue. Skinned meshes use GPU skinning
 * when SSBO support is detected and CPU deformation otherwise; their vertex buffers live in static
 * maps shared by all renderer instances and are freed through the release methods. Per-render
 * state (current entity, texture, style, pending draws, matrix maps) lives on the instance and is
 * reused by each call.
 */
package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.PlayerMorphNametagRenderEvent;
import me.calrotia.animorph.client.api.event.PlayerMorphPostRenderEvent;
import me.calrotia.animorph.client.api.event.PlayerMorphPreRenderEvent;
import me.calrotia.animorph.client.api.event.PlayerMorphRenderColorEvent;
import me.calrotia.animorph.client.cache.BoneLookupCache;
import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;
import me.calrotia.animorph.client.models.textures.CustomNativeImageBackedTexture;
import me.calrotia.animorph.client.ragdoll.entity.FakeClientPlayer;
import me.calrotia.animorph.client.renderer.layers.ApiRenderLayersDispatcher;
import me.calrotia.animorph.client.renderer.layers.DeferredLayerQueue;
import me.calrotia.animorph.client.renderer.layers.MorphArmorRenderLayer;
import me.calrotia.animorph.client.renderer.layers.MorphCapeRenderLayer;
import me.calrotia.animorph.client.renderer.layers.MorphElytraRenderLayer;
import me.calrotia.animorph.client.renderer.layers.MorphHeldItemRenderLayer;
import me.calrotia.animorph.client.renderer.layers.MorphLayersRenderLayer;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.client.utils.TextUtils;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.loading.math.MolangQueries;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.util.ClientUtil;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public class PlayerMorphRenderer extends GeoReplacedEntityRenderer<AbstractClientPlayer, IPlayerMorph> {
    /**
     * Maps bone names to the skin-part toggles that control them; the static block fills it, and
     * modelState hides a bone whenever its part is switched off for the player.
     */
    private static final Map<String, PlayerModelPart> layerParts = new HashMap<>();
    /**
     * Animated model-space transform per bone name, rebuilt by buildModelSpaceMatrix each time the
     * bone's cubes are drawn; entries are reused to avoid allocation.
     */
    private final Map<String, Matrix4f> boneMatrices      = new HashMap<>();
    /**
     * Rest-pose counterpart of boneMatrices, built from each bone's initial snapshot instead of
     * its animated values.
     */
    private final Map<String, Matrix4f> boneRestMatrices  = new HashMap<>();
    /**
     * Per bone name, animated times inverse rest (built × rest⁻¹), which maps a rest-pose point to
     * where the animation puts it; skinned meshes deform their vertices with these.
     */
    private final Map<String, Matrix4f> boneDeltaMatrices = new HashMap<>();
    /**
     * Pose-stack matrix captured at the root bone during renderRecursively; skinned meshes start
     * from it rather than from their own bone's pose.
     */
    private final Matrix4f entityModelMatrix = new Matrix4f();
    /**
     * CPU-skinned buffers keyed by player UUID, then by bone identity, because each deform writes
     * vertex data that belongs to one player's pose.
     */
    private static final Map<UUID, Map<GeoBone, SkinnedPolyMeshVBO>> PLAYER_SKINNED_VBOS = new HashMap<>();
    /**
     * GPU-skinned buffers keyed only by bone identity; per-player pose travels in the bone
     * snapshot sent with each draw, so one buffer can serve every player.
     */
    private static final IdentityHashMap<GeoBone, GpuSkinMeshVBO> GPU_SKIN_VBOS = new IdentityHashMap<>();
    /**
     * Null until the first check, then holds the cached answer so capabilities are queried and
     * logged only once.
     */
    private static Boolean GL43_AVAILABLE = null;

    /**
     * Reads the capabilities of the current thread's GL context, so the first call must happen on
     * the render thread; either full OpenGL 4.3 or the SSBO extension alone is enough.
     */
    private static boolean isGl43Available() {
        if (GL43_AVAILABLE == null) {
            GLCapabilities caps = GL.getCapabilities();
            GL43_AVAILABLE = caps.OpenGL43 || caps.GL_ARB_shader_storage_buffer_object;
            if (GL43_AVAILABLE) {
                AnimorphCommon.LOGGER.info("[Animorph] GPU skinning ENABLED — SSBO support detected. LBS runs on the vertex shader.");
            } else {
                AnimorphCommon.LOGGER.warn("[Animorph] GPU skinning DISABLED — no SSBO support detected. Falling back to CPU skinning.");
            }
        }
        return GL43_AVAILABLE;
    }

    /**
     * Removes and closes only the CPU-skinned buffers for this player; GPU buffers are shared per
     * bone and stay until releaseAllPlayerVbos.
     */
    public static void releasePlayerVbos(java.util.UUID playerId) {
        Map<GeoBone, SkinnedPolyMeshVBO> m = PLAYER_SKINNED_VBOS.remove(playerId);
        if (m != null) m.values().forEach(SkinnedPolyMeshVBO::close);
    }

    /**
     * Closes every cached skinned buffer and empties both maps; the next render recreates whatever
     * it needs lazily through computeIfAbsent.
     */
    public static void releaseAllPlayerVbos() {
        PLAYER_SKINNED_VBOS.values().forEach(m -> m.values().forEach(SkinnedPolyMeshVBO::close));
        PLAYER_SKINNED_VBOS.clear();
        GPU_SKIN_VBOS.values().forEach(GpuSkinMeshVBO::close);
        GPU_SKIN_VBOS.clear();
    }

    /**
     * A CPU-skinned draw recorded during the bone walk; deforming waits until the walk ends,
     * because bones visited later have not yet written their deltas.
     */
    private record PendingSkinnedDraw(
            SkinnedPolyMeshVBO vbo,
            org.joml.Matrix4f  poseMatrix,
            net.minecraft.resources.ResourceLocation texture,
            int colour,
            int packedLight,
            Matrix4f containerMatrix,
            PolyMeshRenderStyle style
    ) {}

    /**
     * GPU variant of a pending draw; it has no container matrix because the bone snapshot is built
     * from the full delta map when the draw is drained.
     */
    private record PendingGpuSkinnedDraw(
            GpuSkinMeshVBO      vbo,
            org.joml.Matrix4f   poseMatrix,
            net.minecraft.resources.ResourceLocation texture,
            int                 colour,
            int                 packedLight,
            PolyMeshRenderStyle style
    ) {}
    /**
     * Both lists are cleared at the start of defaultRender and again after being drained, so
     * entries never carry over between renders.
     */
    private final List<PendingSkinnedDraw>    pendingSkinnedDraws    = new ArrayList<>();
    private final List<PendingGpuSkinnedDraw> pendingGpuSkinnedDraws = new ArrayList<>();

    /**
     * Kept as a field because modelState tells it which bones are hidden so armor follows bone
     * visibility.
     */
    private final MorphArmorRenderLayer morphArmorRenderLayer;

    /**
     * Returns null for bone names without a skin-part mapping.
     */
    public static PlayerModelPart getPlayerModelPart(String boneName) {
        return layerParts.get(boneName);
    }

    /**
     * Set once per defaultRender and read by tryRenderPolyMesh for every mesh drawn in that call.
     */
    private ResourceLocation currentPolyMeshTexture = null;
    private PolyMeshRenderStyle currentPolyMeshStyle  = PolyMeshRenderStyle.DEFAULT;

    /**
     * Bone whose world height positions the nametag; renderRecursively also skips drawing any bone
     * with this name.
     */
    private static final String NAMETAG_BONE = "nametag";

    static {
        // Each skin part is registered under its own id so a bone with that exact name follows the
        // part's toggle.
        for (PlayerModelPart part: PlayerModelPart.values()) {
            layerParts.put(part.getId(), part);
        }

        // Overlay pieces split into extra bones map to the same part, so both halves hide
        // together.
        layerParts.put("jacket_2", PlayerModelPart.JACKET);
        layerParts.put("left_sleeve_hand", PlayerModelPart.LEFT_SLEEVE);
        layerParts.put("right_sleeve_hand", PlayerModelPart.RIGHT_SLEEVE);
        layerParts.put("left_pants_foot", PlayerModelPart.LEFT_PANTS_LEG);
        layerParts.put("right_pants_foot", PlayerModelPart.RIGHT_PANTS_LEG);
    }

    /**
     * No fixed animatable is passed to the superclass; render casts each entity to IPlayerMorph
     * and supplies it per call. Layers are added in this order, starting with armor.
     */
    public PlayerMorphRenderer(EntityRendererProvider.Context renderManager, PlayerMorphModel model, boolean slim) {
        super(renderManager, model, null);
        this.addRenderLayer(this.morphArmorRenderLayer = new MorphArmorRenderLayer(this, model, renderManager.getModelManager()));
        this.addRenderLayer(new MorphHeldItemRenderLayer(this, renderManager.getItemInHandRenderer()));
        this.addRenderLayer(new MorphCapeRenderLayer(this, model));
        this.addRenderLayer(new MorphElytraRenderLayer(this, model));
        this.addRenderLayer(new MorphLayersRenderLayer(this, model));
        this.addRenderLayer(new ApiRenderLayersDispatcher(this));
    }

    @Override
    public void render(AbstractClientPlayer entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Set before defaultRender because applyRotations, getRenderColor, the render events and
        // tryRenderPolyMesh all read currentEntity.
        this.currentEntity = entity;
        IPlayerMorph playerMorph = (IPlayerMorph) entity;

        defaultRender(poseStack, playerMorph, bufferSource, null, null, entityYaw, partialTick, packedLight);
    }

    /**
     * Sets only the current entity, for callers that run parts of the render later without going
     * through render.
     */
    public void primeForDeferredReplay(AbstractClientPlayer entity) {
        this.currentEntity = entity;
    }

    @Override
    public void preRender(PoseStack poseStack, IPlayerMorph animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Bone visibility is reset only on the first pass; re-renders keep what that pass set.
        if(!isReRender)
            modelState(animatable, model, animatable.animorph$isRenderFirstPerson());

        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Hides the bones listed by each layer active on the model, except model layers that carry
     * texture layers; unknown layer ids are skipped. It runs after modelState, so it overrides the
     * unhiding done there.
     */
    private void hideOverlayBonesForTextureLayers(IPlayerMorph animatable, BakedGeoModel model) {
        ModelProperty modelProperty = animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty();
        if (modelProperty == null) return;
        Set<String> layers = modelProperty.getLayers().keySet();

        layers.forEach(layerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(layerId);

            if (layer == null) return;
            if (layer instanceof ModelLayer modelLayer && !modelLayer.textureLayers().isEmpty()) return;

            for (String boneName : layer.hideBones()) {
                BoneLookupCache.getBone(model, boneName).ifPresent(bone -> bone.setHidden(true));
            }
        });
    }

    @Override
    public void defaultRender(PoseStack poseStack, IPlayerMorph animatable, MultiBufferSource bufferSource, @Nullable RenderType renderType, @Nullable VertexConsumer buffer, float yaw, float partialTick, int packedLight) {
        // Returning before pushPose keeps the pose stack balanced when no baked model is
        // available.
        BakedGeoModel model = animatable.animorph$getModel().getBakedModel(animatable);
        if(model == null) return;
        // Drops draws left over from an earlier render that stopped before draining its lists.
        this.pendingSkinnedDraws.clear();
        this.pendingGpuSkinnedDraws.clear();
        poseStack.pushPose();

        int renderColor = this.getRenderColor(animatable, partialTick, packedLight).argbInt();
        int packedOverlay = this.getPackedOverlay(animatable, 0.0F, partialTick);

        ((PlayerMorphModel) getGeoModel()).updateModel(model);

        // When the caller passes no render type, it is derived from the morph's texture; the same
        // texture is then kept for poly meshes.
        if (renderType == null) renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        this.currentPolyMeshTexture = getTextureLocation(animatable);
        ModelProperty modelProperty = animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty();
        // A missing model property passes null, which PolyMeshRenderStyle.resolve turns into a
        // style.
        this.currentPolyMeshStyle   = PolyMeshRenderStyle.resolve(modelProperty != null ? modelProperty.getRenderType() : null);
        if (buffer == null && renderType != null) buffer = bufferSource.getBuffer(renderType);

        // preRender runs before the events so listeners see bone visibility already set for this
        // frame.
        preRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, renderColor);

        PlayerMorphPreRenderEvent preRenderEvent = ClientMorphAPI.getEventBus()
                .fire(new PlayerMorphPreRenderEvent((AbstractClientPlayer) this.currentEntity, poseStack, model, bufferSource, partialTick, packedLight, packedOverlay));

        // The mod's own pre-render event and GeckoLib's must both allow the render; if the mod's
        // event is cancelled, the short-circuit means GeckoLib's event is not fired at all.
        boolean rendered = !preRenderEvent.isCancelled() && firePreRenderEvent(poseStack, model, bufferSource, partialTick, packedLight);
        if (rendered) {
            preApplyRenderLayers(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
            hideOverlayBonesForTextureLayers(animatable, model);

            actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, renderColor);
            // Every visible bone has now written its delta, so each CPU mesh is deformed with the
            // final matrices before being queued.
            for (PendingSkinnedDraw p : this.pendingSkinnedDraws) {
                p.vbo().deform(this.boneDeltaMatrices, p.containerMatrix());
                PolyMeshGlobalQueue.enqueue(p.vbo(), p.poseMatrix(), p.texture(), p.colour(), p.packedLight(), p.style());
            }
            this.pendingSkinnedDraws.clear();

            for (PendingGpuSkinnedDraw p : this.pendingGpuSkinnedDraws) {
                // The snapshot copies this player's bone deltas now, because the GPU buffer is
                // shared and the delta map is overwritten by the next render.
                float[] snapshot = p.vbo().buildBoneSnapshot(this.boneDeltaMatrices);
                PolyMeshGlobalQueue.enqueueGpuSkinned(
                        p.vbo(), p.poseMatrix(), p.texture(),
                        p.colour(), p.packedLight(), snapshot, p.style());
            }
            this.pendingGpuSkinnedDraws.clear();

            // Render layers run after the base geometry and after skinned draws are queued.
            applyRenderLayers(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);

            ClientMorphAPI.getEventBus().fire(new PlayerMorphPostRenderEvent((AbstractClientPlayer) this.currentEntity, poseStack, model, bufferSource, partialTick, packedLight, packedOverlay));
            postRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, renderColor);
            firePostRenderEvent(poseStack, model, bufferSource, partialTick, packedLight);
        }
        // The pose is popped before renderFinal, so text cubes are drawn from the caller's pose
        // and renderTexts rebuilds the entity transform itself.
        poseStack.popPose();
        if (rendered) {
            renderFinal(poseStack, animatable, model, bufferSource, buffer, partialTick, packedLight, packedOverlay, renderColor);
        }
        doPostRenderCleanup();
        MolangQueries.clearActor();
        // With no world render in progress, both queues are flushed right away; otherwise they are
        // left for the world-render pass to flush together.
        if (!PolyMeshGlobalQueue.isWorldRenderActive()) {
            PolyMeshGlobalQueue.flush();
        }
        if (!DeferredLayerQueue.isWorldRenderActive()) {
            DeferredLayerQueue.flush();
        }
    }

    /**
     * Empty override: the superclass post-render step is skipped, although defaultRender still
     * calls this hook.
     */
    @Override
    public void postRender(PoseStack poseStack, IPlayerMorph animatable, BakedGeoModel model, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {}

    @Override
    public void renderFinal(PoseStack poseStack, IPlayerMorph animatable, BakedGeoModel model, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Text cubes are drawn after the superclass has finished the model.
        super.renderFinal(poseStack, animatable, model, bufferSource, buffer, partialTick, packedLight, packedOverlay, colour);
        renderTexts(poseStack, animatable, model, bufferSource, packedLight, partialTick);

    }

    /**
     * Draws the model's text cubes on their bones. It rebuilds the entity's sleep offset, scale
     * and rotations itself because it runs after defaultRender has popped its pose. Spectators and
     * players with no text cubes draw nothing.
     */
    private void renderTexts(PoseStack matrices, IPlayerMorph animatable, BakedGeoModel model, MultiBufferSource bufferSource, int packedLight, float partialTick) {
        AbstractClientPlayer player = animatable.animorph$getPlayer();
        if(player == null || player.isSpectator()) return;

        Map<String, Set<GeoCubeAccess>> textCubes = animatable.animorph$getModel().getData().getPlayerMorphInfo().getTextCubes();

        if (textCubes.isEmpty()) return;

        matrices.pushPose();

        // Sitting is true only when the player rides an existing vehicle, which changes how the
        // interpolated body rotation is computed.
        boolean shouldSit     = player.isPassenger() && player.getVehicle() != null;
        float   lerpBodyRot   = GeckoUtils.getLerpBodyRot(partialTick, player, shouldSit);

        // While sleeping, the model moves opposite the bed direction by eye height minus 0.1; with
        // an eye height of 1.62 and an east-facing bed, that is -1.52 on X.
        if (currentEntity.getPose() == Pose.SLEEPING) {
            Direction bedDirection = player.getBedOrientation();

            if (bedDirection != null) {
                float eyePosOffset = player.getEyeHeight(Pose.STANDING) - 0.1F;
                matrices.translate(-bedDirection.getStepX() * eyePosOffset, 0.0F, -bedDirection.getStepZ() * eyePosOffset);
            }
        }

        float nativeScale = player.getScale();
        float ageInTicks = currentEntity.tickCount + partialTick;

        // Scale comes first, so applyRotations receives nativeScale and can divide its
        // translations by it.
        matrices.scale(nativeScale, nativeScale, nativeScale);
        applyRotations(animatable, matrices, ageInTicks, lerpBodyRot, partialTick, nativeScale);

        // Depth testing is off while text is drawn so it shows through the model, and it is turned
        // back on right after.
        RenderSystem.disableDepthTest();

        model.topLevelBones().forEach(bone -> TextUtils.renderTextRecursive(matrices, bone, textCubes, bufferSource, packedLight, this.getFont()));

        RenderSystem.enableDepthTest();

        matrices.popPose();
    }

    @Override
    public void renderRecursively(PoseStack poseStack, IPlayerMorph animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Only the root bone, which has no parent, captures the pose, so entityModelMatrix holds
        // the entity transform before any bone transform.
        if(bone.getParent() == null) this.entityModelMatrix.set(poseStack.last().pose());
        // Returning here skips the bone and its whole subtree; the match ignores case, so "Camera"
        // or "NAMETAG" are skipped as well.
        if(bone.getName().equalsIgnoreCase("camera")) return;
        if(bone.getName().equalsIgnoreCase("nametag")) return;

        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Applies the animated camera bone's transform to the given pose stack without drawing any geometry.
     *
     * @return false if the model has no camera bone
     */
    public boolean renderCamera(PoseStack matrixStack, IPlayerMorph playerMorph, float partialTick) {
        // Poses the model without drawing it: the baked model is refreshed, animations run for
        // this frame, and only the camera bone's transform is applied.
        BakedGeoModel bakedGeoModel = playerMorph.animorph$getModel().getBakedModel(playerMorph);
        ((PlayerMorphModel) getGeoModel()).updateModel(bakedGeoModel);

        GeoBone cameraBone = this.model.getAnimationProcessor().getBone("camera");
        if (cameraBone == null) return false;

        // The player's entity id is the animation instance id, matching the manager used when the
        // morph itself is animated.
        long instanceId = playerMorph.animorph$getPlayer().getId();
        playerMorph.getAnimatableInstanceCache().getManagerForId(instanceId);

        double animTime = playerMorph.getTick(playerMorph);
        AnimationState<IPlayerMorph> animationState = new AnimationState<>(playerMorph, 0, 0, partialTick, false);
        animationState.setData(DataTickets.TICK, animTime);
        animationState.setData(DataTickets.ENTITY, playerMorph.animorph$getPlayer());
        // Animations run before the bone is read, so the camera follows the current frame rather
        // than the last drawn one.
        this.model.handleAnimations(playerMorph, instanceId, animationState, partialTick);
        float scale = playerMorph.animorph$getPlayer().getScale();

        applyCameraTransform(matrixStack, cameraBone, scale);

        return true;
    }

    /**
     * Converts the bone's values from pixels to blocks scaled by the player; for example, a pivot
     * Y of 24 px at scale 1 becomes 1.5 blocks.
     */
    private void applyCameraTransform(PoseStack matrixStack, GeoBone bone, float playerScale) {
        // Bone values are in pixels; rotations are applied around the bone pivot.
        final float PIXELS_TO_BLOCKS = 1.0f / 16.0f;
        float posX = bone.getPosX() * PIXELS_TO_BLOCKS * playerScale;
        float posY = bone.getPosY() * PIXELS_TO_BLOCKS * playerScale;
        float posZ = bone.getPosZ() * PIXELS_TO_BLOCKS * playerScale;
        float pivotX = bone.getPivotX() * PIXELS_TO_BLOCKS * playerScale;
        float pivotY = bone.getPivotY() * PIXELS_TO_BLOCKS * playerScale;
        float pivotZ = bone.getPivotZ() * PIXELS_TO_BLOCKS * playerScale;
        float rotX = bone.getRotX();
        float rotY = bone.getRotY();
        float rotZ = bone.getRotZ();

        // Y and Z are negated to turn bone space into pose-stack space. The steps move to the
        // pivot, rotate Z then Y then X with negated angles, apply the bone offset and move back,
        // so rotation happens about the pivot.
        matrixStack.translate(pivotX, -pivotY, -pivotZ);
        if (rotZ != 0) matrixStack.mulPose(Axis.ZP.rotation(-rotZ));
        if (rotY != 0) matrixStack.mulPose(Axis.YP.rotation(-rotY));
        if (rotX != 0) matrixStack.mulPose(Axis.XP.rotation(-rotX));
        matrixStack.translate(posX, -posY, -posZ);
        matrixStack.translate(-pivotX, pivotY, pivotZ);
    }

    @Override
    protected void applyRotations(IPlayerMorph animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Fake client players get no entity rotation at all; their pose comes from elsewhere.
        if(animatable instanceof FakeClientPlayer) return;

        // The shake adds cos(tick × 3.25) × π × 0.4 to the yaw, so the body wobbles by at most
        // about ±1.26 degrees.
        if (this.isShaking(animatable)) rotationYaw += (float) (Math.cos((double) currentEntity.tickCount * 3.25D) * Math.PI * 0.4D);
        // A yaw of 90 gives a 90 degree turn here; sleeping bodies skip it and take the bed angle
        // below instead.
        if (!currentEntity.hasPose(Pose.SLEEPING)) poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));

        if (this.currentEntity instanceof LivingEntity livingEntity) {
            if (livingEntity.isAutoSpinAttack()) {
                // Riptide spin tilts the body to follow pitch, then spins 75 degrees per tick.
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F - livingEntity.getXRot()));
                poseStack.mulPose(Axis.YP.rotationDegrees(((float) livingEntity.tickCount + partialTick) * -75.0F));
            } else if (livingEntity.hasPose(Pose.SLEEPING)) {
                Direction bedOrientation = livingEntity.getBedOrientation();
                // The bed's facing angle is used when known, otherwise the yaw, and the extra 270
                // degrees turns the body to lie along the bed.
                poseStack.mulPose(Axis.YP.rotationDegrees(bedOrientation != null ? RenderUtil.getDirectionAngle(bedOrientation) : rotationYaw));
                poseStack.mulPose(Axis.YP.rotationDegrees(270.0F));
            } else if (LivingEntityRenderer.isEntityUpsideDown(livingEntity)) {
                // The lift is divided by nativeScale because the stack is already scaled; height
                // 1.8 at scale 1 lifts 1.9 before the flip.
                poseStack.translate(0.0F, (livingEntity.getBbHeight() + 0.1F) / nativeScale, 0.0F);
                poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            }
        }
    }

    @Override
    public boolean shouldRender(AbstractClientPlayer entity, Frustum frustum, double x, double y, double z) {
        return super.shouldRender(entity, frustum, x, y, z);
    }

    @Override
    protected void renderNameTag(AbstractClientPlayer entity, Component text, PoseStack matrices, MultiBufferSource vertexConsumers, int light, float tickDelta) {
        // A registered display name for the player's model replaces the vanilla name when one
        // exists.
        Component label = resolveDisplayName(entity, text);

        double distance = this.entityRenderDispatcher.distanceToSqr(entity);
        matrices.pushPose();
        // The bone offset is applied before both the score line and the name so they move
        // together.
        applyNametagBoneOffset(entity, matrices);
        // Squared distance under 100 means within 10 blocks; there the below-name score is drawn
        // first and the name is raised 0.25875 above it.
        if (distance < 100.0D) {
            Scoreboard scoreboard = entity.getScoreboard();
            Objective scoreboardObjective = scoreboard.getDisplayObjective(DisplaySlot.BELOW_NAME);
            if (scoreboardObjective != null) {
                ReadOnlyScoreInfo readableScoreboardScore = scoreboard.getPlayerScoreInfo(entity, scoreboardObjective);
                Component scoreText = ReadOnlyScoreInfo.safeFormatValue(readableScoreboardScore, scoreboardObjective.numberFormatOrDefault(StyledFormat.NO_STYLE));
                super.renderNameTag(entity, Component.empty().append(scoreText).append(CommonComponents.SPACE).append(scoreboardObjective.getDisplayName()), matrices, vertexConsumers, light, tickDelta);
                matrices.translate(0.0F, 0.25875F, 0.0F);
            }
        }

        // Listeners may swap the label before it is drawn.
        PlayerMorphNametagRenderEvent nametagEvent = ClientMorphAPI.getEventBus()
                .fire(new PlayerMorphNametagRenderEvent(entity, matrices, vertexConsumers, light, tickDelta, label));
        super.renderNameTag(entity, nametagEvent.getLabel(), matrices, vertexConsumers, light, tickDelta);

        matrices.popPose();
    }

    /**
     * Looks up the player's model by registered model id and skin type, then shifts the tag by the
     * nametag bone's world Y minus the top of the bounding box; a bone at Y 65.5 with the entity
     * at 64 and height 1.8 gives -0.3. No data, id, model or bone means no shift.
     */
    private void applyNametagBoneOffset(AbstractClientPlayer entity, PoseStack matrices) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(entity.getUUID());
        if (data == null) return;

        String modelId = data.getPlayerMorphInfo().getModelProperty() != null
                ? data.getPlayerMorphInfo().getModelProperty().getModelId() : null;
        if (modelId == null) return;

        BakedGeoModel bakedModel = AnimorphClient.getModelsManager().getModel(modelId, entity.getSkin().model());
        if (bakedModel == null) return;

        BoneLookupCache.getBone(bakedModel, NAMETAG_BONE).ifPresent(bone -> {
            float correction = (float) (bone.getWorldPosition().y - entity.getY() - entity.getBbHeight());
            matrices.translate(0.0, correction, 0.0);
        });
    }

    /**
     * Falls back to the given name when there is no player data, no model id, no registered model
     * or a blank display name.
     */
    private Component resolveDisplayName(AbstractClientPlayer entity, Component fallback) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(entity.getUUID());
        if (data == null) return fallback;

        String modelId = data.getPlayerMorphInfo().getModelProperty() != null
                ? data.getPlayerMorphInfo().getModelProperty().getModelId() : null;
        if (modelId == null) return fallback;

        ModelData modelData = AnimorphClient.getModelsManager().getRegisteredModel(modelId);
        if (modelData != null && modelData.displayName() != null && !modelData.displayName().isBlank()) {
            return Component.literal(modelData.displayName());
        }
        return fallback;
    }

    @Override
    public boolean shouldShowName(AbstractClientPlayer entity) {
        // The model's hide-nametag setting is honored only while the morph replaces the default
        // model.
        if (entity instanceof IPlayerMorph playerMorph && playerMorph.animorph$isReplaceDefaultModel()) {
            ModelProperty modelProperty = playerMorph.animorph$getModel()
                    .getData().getPlayerMorphInfo().getModelProperty();
            if (modelProperty != null && modelProperty.isHideNametag()) {
                return false;
            }
        }

        double distanceSq = entityRenderDispatcher.distanceToSqr(entity);
        // Sneaking players show names out to 32 blocks, others to 64, compared squared (1024 or
        // 4096).
        float maxDistance = entity.isDiscrete() ? 32.0F : 64.0F;
        if (distanceSq >= (double) (maxDistance * maxDistance)) return false;

        Minecraft minecraftClient = Minecraft.getInstance();
        LocalPlayer clientPlayerEntity = minecraftClient.player;
        boolean canSee = !entity.isInvisibleTo(clientPlayerEntity);

        // Team visibility rules apply only to other players; for the local player the final check
        // below decides.
        if (entity != clientPlayerEntity) {
            Team abstractTeam = entity.getTeam();
            Team abstractTeam2 = clientPlayerEntity.getTeam();

            if (abstractTeam != null) {
                Team.Visibility visibilityRule = abstractTeam.getNameTagVisibility();

                // Each case answers outright: once the target has a team, the general checks below
                // are not applied.
                return switch(visibilityRule) {
                    case ALWAYS -> canSee;
                    case NEVER -> false;
                    case HIDE_FOR_OTHER_TEAMS -> abstractTeam2 == null
                            ? canSee
                            : abstractTeam.isAlliedTo(abstractTeam2) && (abstractTeam.canSeeFriendlyInvisibles() || canSee);
                    case HIDE_FOR_OWN_TEAM -> abstractTeam2 == null
                            ? canSee
                            : !abstractTeam.isAlliedTo(abstractTeam2) && canSee;
                };
            }
        }

        // Without a team rule, names need the name setting on, the entity not being the camera,
        // being visible and carrying no passengers.
        return  Minecraft.renderNames()
                && entity != minecraftClient.getCameraEntity()
                && canSee && !entity.isVehicle();
    }

    @Override
    public Vec3 getRenderOffset(AbstractClientPlayer entity, float partialTick) {
        AbstractClientPlayer player = Minecraft.getInstance().player;

        // The local player in first person is offset by the configured first-person model offset
        // instead of the normal offset.
        if(entity == player && player instanceof IPlayerMorph playerMorph && playerMorph.animorph$isRenderFirstPerson()) {
            return GeckoUtils.updatePositionOffset(
                    (AbstractClientPlayer) entity,
                    partialTick,
                    GeckoUtils.vector3ToVec3d(playerMorph.animorph$getFirstPersonProperty().modelOptions().offset())
            );
        }

        // Crouching lowers the model by scale × 2 / 16 blocks, -0.125 at scale 1.
        return entity.isCrouching() ? new Vec3( 0.0D, entity.getScale() * -2.0F / 16.0D, 0.0D ) : super.getRenderOffset(entity, partialTick);
    }

    @Override
    public Color getRenderColor(IPlayerMorph animatable, float partialTick, int packedLight) {
        Color color = super.getRenderColor(animatable, partialTick, packedLight);

        // An invisible player the client can still see keeps ceil(alpha × 38 / 255) of its alpha,
        // so full alpha 255 becomes 38.
        if(animatable.animorph$getPlayer().isInvisible() && !animatable.animorph$getPlayer().isInvisibleTo(ClientUtil.getClientPlayer())) {
            color = Color.ofARGB(Mth.ceil(((float) color.getAlpha() * 38) / 255), color.getRed(), color.getGreen(), color.getBlue());
        }

        // Listeners may replace the final colour.
        return ClientMorphAPI.getEventBus().fire(new PlayerMorphRenderColorEvent(
                        (AbstractClientPlayer) this.currentEntity, color, partialTick, packedLight)
                ).getColor();
    }

    /**
     * Resets bone visibility every frame. Spectators show only the head chain; other players show
     * everything, then lose their first-person hidden bones and any bones whose skin part is off.
     */
    private void modelState(IPlayerMorph animatable, BakedGeoModel model, boolean isFirstPerson) {
        AbstractClientPlayer player = animatable.animorph$getPlayer();

        if(animatable instanceof FakeClientPlayer) {
            // Fake client players get an empty controller set.
            animatable.animorph$setAnimatorControllers(Set.of());
        }

        // If the player is in spectator mode, then hide all bones, except the head
        if (player.isSpectator()) {
            for (GeoBone bone : model.topLevelBones()) {
                setHiddenRecursively(bone, true);
            }

            // The head is shown together with its parents and direct children so the head geometry
            // can still be reached.
            GeoBone headBone = BoneLookupCache.getBone(model, "head").orElse(null);
            if (headBone != null) {
                this.showWithParents(headBone);
            }
            return;
        }
        Minecraft client = Minecraft.getInstance();

        // Everything is made visible first, and armor bone states are reset, so later steps only
        // ever hide.
        for (GeoBone bone : model.topLevelBones()) {
            setHiddenRecursively(bone, false);
            this.morphArmorRenderLayer.changeStateBone(bone.getName(), false);
        }

        // First-person hiding applies only to the local player, and armor on those bones is hidden
        // with them.
        if(client.player == player && isFirstPerson) {
            animatable.animorph$getFirstPersonProperty().modelOptions().hideBones().forEach(boneName -> {
                BoneLookupCache.getBone(model, boneName).ifPresent(geoBone -> setHiddenRecursively(geoBone, true));
                this.morphArmorRenderLayer.changeStateBone(boneName, true);
            });
        }

        //Outer layers that are separated from the body
        layerParts.forEach((boneName, part) -> {
            if(part == null) return;
            BoneLookupCache.getBone(model, boneName).ifPresent(bone -> {
                // This only hides; bones whose part is shown stay as set above.
                if (!player.isModelPartShown(part)) bone.setHidden(true);
            });
        });
    }

    private void showWithParents(GeoBone bone) {
        // Only this bone, its direct children and its ancestors are changed; deeper descendants
        // keep their state.
        bone.setHidden(false);

        // Also show the direct child bones
        bone.getChildBones().forEach(geoBone -> geoBone.setHidden(false));

        // And all parent bones
        GeoBone parent = bone.getParent();

        while (parent != null) {
            parent.setHidden(false);
            parent = parent.getParent();
        }
    }

    private void setHiddenRecursively(GeoBone bone, boolean hidden) {
        // Depth-first: the bone is set before each of its children.
        bone.setHidden(hidden);

        for (GeoBone child : bone.getChildBones()) {
            setHiddenRecursively(child, hidden);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack matrices, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // Matrices are built before the superclass draws cubes so the poly mesh below sees this
        // bone's delta. Each build reads its parent's entry, so the parent must have been
        // processed earlier in the walk.
        Matrix4f built     = buildModelSpaceMatrix(bone);
        Matrix4f restBuilt = buildRestSpaceMatrix(bone);
        org.joml.Matrix4f delta = this.boneDeltaMatrices.computeIfAbsent(bone.getName(), k -> new Matrix4f());
        // mulLocal multiplies on the left, so delta ends up as built × rest⁻¹.
        delta.set(restBuilt).invert().mulLocal(built);
        super.renderCubesOfBone(matrices, bone, buffer, packedLight, packedOverlay, colour);
        tryRenderPolyMesh(matrices, bone, buffer, packedLight, packedOverlay, colour);
    }

    /**
     * Builds the bone's animated model-space matrix on top of its parent's: offset with X negated,
     * move to pivot, rotate Z, Y, X, scale, move back. Values stay in pixel units, and a root or
     * parent without an entry starts from identity.
     */
    private Matrix4f buildModelSpaceMatrix(GeoBone bone) {
        float tx = bone.getPosX(), ty = bone.getPosY(), tz = bone.getPosZ();
        float rx = bone.getRotX(), ry = bone.getRotY(), rz = bone.getRotZ();
        float sx = bone.getScaleX(), sy = bone.getScaleY(), sz = bone.getScaleZ();
        float px = bone.getPivotX(), py = bone.getPivotY(), pz = bone.getPivotZ();
        Matrix4f out = this.boneMatrices.computeIfAbsent(bone.getName(), k -> new Matrix4f());
        GeoBone parent = bone.getParent();
        Matrix4f parentMatrix = parent != null ? this.boneMatrices.get(parent.getName()) : null;
        if (parentMatrix != null) {
            out.set(parentMatrix);
        } else {
            out.identity();
        }
        out.translate(-tx, ty, tz).translate(px, py, pz)
                .rotateZ(rz).rotateY(ry).rotateX(rx)
                .scale(sx, sy, sz).translate(-px, -py, -pz);
        return out;
    }

    /**
     * Same chain as buildModelSpaceMatrix but with the initial snapshot's offsets, rotations and
     * scales; with no snapshot the local transform is identity (zero offset and rotation, unit
     * scale).
     */
    private Matrix4f buildRestSpaceMatrix(GeoBone bone) {
        BoneSnapshot snap = bone.getInitialSnapshot();
        float tx = snap != null ? snap.getOffsetX() : 0.0f;
        float ty = snap != null ? snap.getOffsetY() : 0.0f;
        float tz = snap != null ? snap.getOffsetZ() : 0.0f;
        float rx = snap != null ? snap.getRotX() : 0.0f;
        float ry = snap != null ? snap.getRotY() : 0.0f;
        float rz = snap != null ? snap.getRotZ() : 0.0f;
        float sx = snap != null ? snap.getScaleX() : 1.0f;
        float sy = snap != null ? snap.getScaleY() : 1.0f;
        float sz = snap != null ? snap.getScaleZ() : 1.0f;
        float px = bone.getPivotX(), py = bone.getPivotY(), pz = bone.getPivotZ();
        Matrix4f out = this.boneRestMatrices.computeIfAbsent(bone.getName(), k -> new Matrix4f());
        GeoBone parent = bone.getParent();
        Matrix4f parentRest = parent != null ? this.boneRestMatrices.get(parent.getName()) : null;
        if (parentRest != null) {
            out.set(parentRest);
        } else {
            out.identity();
        }
        out.translate(-tx, ty, tz).translate(px, py, pz)
                .rotateZ(rz).rotateY(ry).rotateX(rx)
                .scale(sx, sy, sz).translate(-px, -py, -pz);
        return out;
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // Text cubes are not drawn as geometry; renderTexts draws them as text.
        if(cube instanceof GeoCubeAccess access && access.animorph$getTextCubeProperty() != null) return;

        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }

    /**
     * Queues the bone's poly mesh, if any. Static meshes are queued right away with the bone's
     * pose; skinned meshes are recorded as pending draws for defaultRender to finish once all
     * deltas exist.
     */
    private void tryRenderPolyMesh(PoseStack matrices, GeoBone geoBone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        GeoBonePolyMeshAccess access = (GeoBonePolyMeshAccess) geoBone;
        ParsedPolyMesh polyMesh = access.animorph$getPolyMesh();
        if (polyMesh == null) return;

        int tw = access.animorph$getTextureWidth();
        int th = access.animorph$getTextureHeight();

        matrices.pushPose();
        // X is mirrored to match the mesh's coordinate handedness, and the push here is matched by
        // a pop on both return paths.
        matrices.scale(-1.0F, 1.0F, 1.0F);

        // Combining with the model-view matrix gives a full matrix, so the queue can draw later
        // without the pose stack.
        org.joml.Matrix4f poseMatrix = new org.joml.Matrix4f(
                RenderSystem.getModelViewMatrix()
        ).mul(matrices.last().pose());

        if (polyMesh.isSkinned()) {
            // Skinned vertices are placed by bone deltas, so they start from the entity's root
            // matrix rather than this bone's pose.
            org.joml.Matrix4f skinnedPose = new org.joml.Matrix4f(
                    RenderSystem.getModelViewMatrix()
            ).mul(this.entityModelMatrix);
            skinnedPose.scale(-1.0F, 1.0F, 1.0F);

            // The root bone's rest rotation, with translation cleared, is applied between two X
            // flips so it is expressed in the mirrored space; a rest rotation of θ about Y becomes
            // -θ.
            GeoBone rootBoneRef = geoBone;
            while (rootBoneRef.getParent() != null) rootBoneRef = rootBoneRef.getParent();
            org.joml.Matrix4f rootRest = this.boneRestMatrices.get(rootBoneRef.getName());

            if (rootRest != null) {
                org.joml.Matrix4f pureRot = new org.joml.Matrix4f(rootRest);
                pureRot.m30(0.0f);
                pureRot.m31(0.0f);
                pureRot.m32(0.0f);

                org.joml.Matrix4f flipX =
                        new org.joml.Matrix4f().scale(-1.0f, 1.0f, 1.0f);

                skinnedPose.mul(flipX).mul(pureRot).mul(flipX);
            }

            // One GPU buffer per bone object, shared by all players; per-player pose goes in the
            // snapshot built at drain time.
            if (isGl43Available()) {
                GpuSkinMeshVBO gpuVbo = GPU_SKIN_VBOS.computeIfAbsent(geoBone,
                        k -> new GpuSkinMeshVBO(polyMesh, tw, th));
                this.pendingGpuSkinnedDraws.add(new PendingGpuSkinnedDraw(
                        gpuVbo, skinnedPose, this.currentPolyMeshTexture,
                        colour, packedLight, this.currentPolyMeshStyle));
            } else {
                // CPU buffers are per player because deforming writes that player's pose into the
                // vertex data.
                UUID playerId = ((AbstractClientPlayer) this.currentEntity).getUUID();
                Map<GeoBone, SkinnedPolyMeshVBO> boneVbos = PLAYER_SKINNED_VBOS
                        .computeIfAbsent(playerId, k -> new IdentityHashMap<>());
                SkinnedPolyMeshVBO skinnedVbo = boneVbos.computeIfAbsent(geoBone,
                        k -> new SkinnedPolyMeshVBO(polyMesh, tw, th));
                // The container matrix is the live delta entry for this bone's name, so by drain
                // time it holds the value written last in this render.
                this.pendingSkinnedDraws.add(new PendingSkinnedDraw(
                        skinnedVbo, skinnedPose, this.currentPolyMeshTexture,
                        colour, packedLight,
                        this.boneDeltaMatrices.get(geoBone.getName()),
                        this.currentPolyMeshStyle));
            }

            // Pops here to keep the stack balanced, because the static-mesh path below is skipped.
            matrices.popPose();
            return;
        }

        // Static meshes cache their buffer on the bone itself, creating it on first use.
        PolyMeshVBO vbo = access.animorph$getPolyMeshVBO();
        if (vbo == null) {
            vbo = new PolyMeshVBO(polyMesh, tw, th);
            access.animorph$setPolyMeshVBO(vbo);
        }
        vbo.upload();

        PolyMeshGlobalQueue.enqueue(vbo, poseMatrix, this.currentPolyMeshTexture, colour, packedLight, this.currentPolyMeshStyle);
        matrices.popPose();
    }

    @Override
    public void updateAnimatedTextureFrame(IPlayerMorph animatable) {
        // After the superclass updates the base texture, each texture used by the morph's layers
        // is refreshed too.
        super.updateAnimatedTextureFrame(animatable);

        ModelProperty modelProperty = animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty();
        if (modelProperty == null) return;

        // Texture layer ids that resolve to no texture are skipped.
        modelProperty.getTextureLayers().forEach(textureLayer -> {
            ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);

            if (texture != null) CustomNativeImageBackedTexture.setAndUpdate(texture);
        });

        // For each model layer, its own texture (looked up by the layer's model id) and its
        // texture layers are refreshed; layer ids that are not model layers are ignored.
        modelProperty.getModelLayers().forEach(modelLayerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(modelLayerId);

            if (layer instanceof ModelLayer modelLayer) {
                String layerModelId = modelLayer.modelId();
                ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModelId);

                modelLayer.textureLayers().forEach(textureLayerId -> {
                    ResourceLocation layerTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayerId);

                    if (layerTexture != null) CustomNativeImageBackedTexture.setAndUpdate(layerTexture);
                });

                if (texture != null) CustomNativeImageBackedTexture.setAndUpdate(texture);
            }
        });
    }

    /**
     * Prints four lines of four values with four decimals, padded for the sign. JOML's mRC names
     * the value in column R and row C, so each printed line is one column of the matrix.
     */
    private static String formatMatrix(org.joml.Matrix4f m) {
        return String.format(
                "[% .4f % .4f % .4f % .4f]\n" +
                        "[% .4f % .4f % .4f % .4f]\n" +
                        "[% .4f % .4f % .4f % .4f]\n" +
                        "[% .4f % .4f % .4f % .4f]",
                m.m00(), m.m01(), m.m02(), m.m03(),
                m.m10(), m.m11(), m.m12(), m.m13(),
                m.m20(), m.m21(), m.m22(), m.m23(),
                m.m30(), m.m31(), m.m32(), m.m33());
    }
}
