/*
 * Draws a player morph's first-person arms by reusing GeckoLib's bone walk, layer container and
 * cube rendering. renderArm animates the model first, while renderVanillaArm resets the chosen arm
 * to its initial pose. Both then set bone visibility from the player's model-part settings, walk
 * the arm bones recursively, apply the arm layers and flush the queued PolyMesh draws. During the
 * walk, renderCubesOfBone records each bone's current, rest and delta matrices by bone name. It
 * draws plain PolyMeshes at once but defers skinned ones until every delta of the pass is known.
 * The matrix maps and pending lists belong to the instance, while the skinned mesh caches are
 * static and keyed by GeoBone identity.
 */
package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.cache.BoneLookupCache;
import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.ArmModel;
import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;
import me.calrotia.animorph.client.models.layers.PlayerArmImpl;
import me.calrotia.animorph.client.models.textures.CustomNativeImageBackedTexture;
import me.calrotia.animorph.client.renderer.layers.DeferredLayerQueue;
import me.calrotia.animorph.client.renderer.layers.arms.ArmArmorRenderLayer;
import me.calrotia.animorph.client.renderer.layers.arms.ArmHeldItemRenderLayer;
import me.calrotia.animorph.client.renderer.layers.arms.ArmLayersRenderLayer;
import me.calrotia.animorph.client.utils.TextUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;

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
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayersContainer;

/**
 * Renderer for the player's arms.
 * Implements {@link GeoRenderer} to reuse {@link #renderCubesOfBone} and the {@link GeoRenderLayersContainer}
 * for its arm render layers.
 */
public class PlayerArmRenderer implements GeoRenderer<IPlayerArm> {
    /**
     * Built with this renderer as its owner; the constructor adds the held-item, armour and
     * arm-layers layers to it in that order.
     */
    protected final GeoRenderLayersContainer<IPlayerArm> renderLayers = new GeoRenderLayersContainer<>(this);

    /**
     * Bone name to player model part, filled once by the static block and read by modelState and
     * restoreOverlayBone to decide which bones follow the player's skin-part toggles.
     */
    private static final Map<String, PlayerModelPart> layerParts = new HashMap<>();
    private final ArmModel model;
    private final PlayerArmImpl animatable;

    private final ArmLayersRenderLayer armLayersRenderLayer;
    /**
     * Current-frame model-space matrix per bone name; a child reads its parent's entry, so parents
     * must be processed first in a pass. Instances are reused across frames rather than
     * reallocated.
     */
    private final Map<String, Matrix4f> boneMatrices = new HashMap<>();
    /**
     * Rest-pose counterpart of boneMatrices, built from each bone's initial snapshot instead of
     * its animated values.
     */
    private final Map<String, Matrix4f> boneRestMatrices = new HashMap<>();
    /**
     * Per bone, built times the inverse of rest, mapping a rest-pose model-space point to where
     * the current pose puts it; skinned meshes are deformed with these.
     */
    private final Map<String, Matrix4f> boneDeltaMatrices = new HashMap<>();
    /**
     * Pose at the start of a render call; skinned meshes are placed from this base, not from a
     * per-bone pose, because their vertices are moved by the delta matrices.
     */
    private final Matrix4f entityModelMatrix = new Matrix4f();
    /** Set at the start of each render call from the model's render type. */
    private PolyMeshRenderStyle currentPolyMeshStyle = PolyMeshRenderStyle.DEFAULT;

    /**
     * Deferred skinned PolyMesh draw. Collected during {@link #renderCubesOfBone} and deformed in a
     * second pass once {@link #boneDeltaMatrices} is fully populated.
     */
    private record PendingSkinnedDraw(
            SkinnedPolyMeshVBO vbo,
            Matrix4f poseMatrix,
            ResourceLocation texture,
            int colour,
            int packedLight,
            Matrix4f containerMatrix,
            PolyMeshRenderStyle style) {}

    /**
     * Deferred GPU-skinned PolyMesh draw. The bone delta matrices are snapshotted after all bones
     * have been processed, so no CPU deformation is needed.
     */
    private record PendingGpuSkinnedDraw(
            GpuSkinMeshVBO vbo,
            Matrix4f poseMatrix,
            ResourceLocation texture,
            int colour,
            int packedLight,
            PolyMeshRenderStyle style) {}

    /**
     * Filled by queueSkinnedPolyMesh during the bone walk and drained at the end of each render
     * method; both methods also clear them on entry so only draws from the current call are
     * flushed.
     */
    private final List<PendingSkinnedDraw> pendingSkinnedDraws = new ArrayList<>();
    private final List<PendingGpuSkinnedDraw> pendingGpuSkinnedDraws = new ArrayList<>();

    /** Per-GeoBone CPU-skinned GPU mesh caches -- fallback when GL43 is unavailable. */
    private static final IdentityHashMap<GeoBone, SkinnedPolyMeshVBO> ARM_SKINNED_VBOS = new IdentityHashMap<>();
    /** Per-GeoBone GPU-skinned GPU mesh caches -- primary path when GL43 is available. */
    private static final IdentityHashMap<GeoBone, GpuSkinMeshVBO> ARM_GPU_SKIN_VBOS = new IdentityHashMap<>();

    /** Cached result of the GL43 capability check. */
    private static Boolean GL43_AVAILABLE = null;

    /**
     * Returns true if the current OpenGL context supports GL43 or the ARB shader storage buffer object extension.
     * The result is computed once and cached.
     */
    private static boolean isGl43Available() {
        // Null means not yet checked; GL.getCapabilities needs a current GL context on the calling
        // thread, so the first call must come from the render thread.
        if (GL43_AVAILABLE == null) {
            GLCapabilities caps = GL.getCapabilities();
            GL43_AVAILABLE = caps.OpenGL43 || caps.GL_ARB_shader_storage_buffer_object;
        }
        return GL43_AVAILABLE;
    }

    static {
        // Each vanilla part is registered under its own id, such as "jacket" for JACKET.
        for (PlayerModelPart part : PlayerModelPart.values()) {
            layerParts.put(part.getId(), part);
        }

        // Extra bone names that share a part with a vanilla id, so for example "left_sleeve_hand"
        // is shown or hidden with the left sleeve toggle.
        layerParts.put("jacket_2", PlayerModelPart.JACKET);
        layerParts.put("left_sleeve_hand", PlayerModelPart.LEFT_SLEEVE);
        layerParts.put("right_sleeve_hand", PlayerModelPart.RIGHT_SLEEVE);
        layerParts.put("left_pants_foot", PlayerModelPart.LEFT_PANTS_LEG);
        layerParts.put("right_pants_foot", PlayerModelPart.RIGHT_PANTS_LEG);
    }

    /**
     * Builds its own arm animatable and takes the model from it; all rendering goes through this
     * instance.
     */
    public PlayerArmRenderer(ItemInHandRenderer heldItemRenderer) {
        this.animatable = new PlayerArmImpl();
        this.model = animatable.getModel();
        // Fetches, creating when absent, the animation manager for this instance before the first
        // render; the returned manager is not kept.
        this.animatable.getAnimatableInstanceCache().getManagerForId(getInstanceId(animatable));

        this.renderLayers.addLayer(new ArmHeldItemRenderLayer(this, heldItemRenderer));
        this.renderLayers.addLayer(new ArmArmorRenderLayer(this, this.model));
        // Kept in a field as well, because both render methods call its arm-texture and suit
        // methods directly, outside the generic layer pass.
        this.renderLayers.addLayer(this.armLayersRenderLayer = new ArmLayersRenderLayer(this, this.model));
    }

    @Override
    public void renderRecursively(PoseStack poseStack, IPlayerArm animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                                  int packedOverlay, int colour) {
        // Passes this.animatable instead of the argument, so the recursive walk always animates
        // and renders the renderer's own arm instance.
        GeoRenderer.super.renderRecursively(poseStack, this.animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Empty, so GeckoLib's default render entry draws nothing here; drawing happens only through
     * renderArm and renderVanillaArm.
     */
    @Override
    public void actuallyRender(PoseStack poseStack, IPlayerArm animatable, BakedGeoModel model,
                               @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                               boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
    }

    /**
     * Animates and renders the arm (and optionally the opposite arm), then flushes the queued PolyMesh draws.
     */
    public void renderArm(PoseStack matrixStack, RenderType renderType, MultiBufferSource bufferSource,
                          VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay,
                          int colour, HumanoidArm arm, boolean bothArms) {
        // With no baked model the method returns before pushing a pose, so no state is touched.
        final BakedGeoModel model = this.model.getBakedModel(animatable);
        if (model == null) return;

        matrixStack.pushPose();

        // Must run before any bone is hidden for the arm pass, because it first makes every bone
        // visible again.
        modelState(animatable, model);

        // Snapshot the entity model matrix, used as the base pose for skinned PolyMeshes.
        entityModelMatrix.set(matrixStack.last().pose());
        // The style is stored in a field so every PolyMesh queued during this walk uses the same
        // style.
        this.currentPolyMeshStyle = resolvePolyMeshStyle();
        pendingSkinnedDraws.clear();
        pendingGpuSkinnedDraws.clear();

        final AbstractClientPlayer livingEntity = animatable.animorph$getPlayer();

        // A riding player gets zero limb swing and zero swing amount; a dead one does too.
        final boolean shouldSit = livingEntity.isPassenger() && (livingEntity.getVehicle() != null);
        float limbSwingAmount = 0;
        float limbSwing = 0;
        if (!shouldSit && livingEntity.isAlive()) {
            limbSwingAmount = livingEntity.walkAnimation.speed(partialTick);
            limbSwing = livingEntity.walkAnimation.position(partialTick);
            // A baby's limb swing is tripled, and the swing amount is clamped to at most 1.
            if (livingEntity.isBaby()) limbSwing *= 3;
            if (limbSwingAmount > 1) limbSwingAmount = 1;
        }

        final float motionThreshold = getMotionAnimThreshold(animatable);
        final Vec3 velocity = livingEntity.getDeltaMovement();
        // Average of the horizontal speed components, e.g. dx 0.1 and dz -0.05 give 0.075. The
        // state counts as moving only when this reaches the threshold and the swing amount is
        // non-zero.
        final float avgVelocity = (float) ((Math.abs(velocity.x) + Math.abs(velocity.z)) / 2);

        AnimationState<IPlayerArm> animationState = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick,
                (avgVelocity >= motionThreshold && limbSwingAmount != 0));

        long instanceId = getInstanceId(animatable);
        GeoModel<IPlayerArm> currentModel = getGeoModel();

        // The data tickets are set before addAdditionalStateData and handleAnimations so animation
        // controllers can read tick, entity and model data during this update.
        animationState.setData(DataTickets.TICK, animatable.getTick(animatable));
        animationState.setData(DataTickets.ENTITY, livingEntity);
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, livingEntity.isBaby(), 0.0f, 0.0f));
        currentModel.addAdditionalStateData(animatable, instanceId, animationState::setData);
        currentModel.handleAnimations(animatable, instanceId, animationState, partialTick);

        // Bone names are built from the arm's serialized name, e.g. "right_arm". Overlay bones are
        // hidden only for the recursive draw and restored before the arm-texture and layer passes.
        BoneLookupCache.getBone(model, arm.getSerializedName() + "_arm").ifPresent(geoBone -> {
            geoBone.setHidden(false);
            hideOverlayChildBones(animatable, model);
            renderRecursively(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
            restoreOverlayChildBones(animatable, model);
            armLayersRenderLayer.renderArmTextureLayer(matrixStack, geoBone, animatable, bufferSource, packedLight, partialTick, packedOverlay);
            applyRenderLayersForBone(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        });

        // When bothArms is false, the opposite arm is only hidden. Its hidden flag also makes the
        // text pass below skip it.
        BoneLookupCache.getBone(model, arm.getOpposite().getSerializedName() + "_arm").ifPresent(geoBone -> {
            if (!bothArms) {
                geoBone.setHidden(true);
                return;
            }
            geoBone.setHidden(false);
            hideOverlayChildBones(animatable, model);
            renderRecursively(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
            restoreOverlayChildBones(animatable, model);
            armLayersRenderLayer.renderArmTextureLayer(matrixStack, geoBone, animatable, bufferSource, packedLight, partialTick, packedOverlay);
            applyRenderLayersForBone(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        });

        // Popped before the suit layers and text, so those run with the caller's pose rather than
        // the one pushed here.
        matrixStack.popPose();

        armLayersRenderLayer.renderSuitLayers(matrixStack, animatable, bufferSource, packedLight, partialTick, packedOverlay, arm, bothArms);

        // Text is drawn only for arm bones left visible by the passes above.
        BoneLookupCache.getBone(model, arm.getSerializedName() + "_arm").ifPresent(geoBone -> {
            if (geoBone.isHidden()) return;
            TextUtils.renderTextRecursive(matrixStack, animatable, geoBone,
                    bufferSource, packedLight, Minecraft.getInstance().font);
        });
        BoneLookupCache.getBone(model, arm.getOpposite().getSerializedName() + "_arm").ifPresent(geoBone -> {
            if (geoBone.isHidden()) return;
            TextUtils.renderTextRecursive(matrixStack, animatable, geoBone,
                    bufferSource, packedLight, Minecraft.getInstance().font);
        });

        // Every bone of both arms has now been walked, so boneDeltaMatrices holds this frame's
        // final deltas; CPU-skinned meshes are deformed with them only now, then queued.
        for (PendingSkinnedDraw pending : pendingSkinnedDraws) {
            pending.vbo().deform(boneDeltaMatrices, pending.containerMatrix());
            PolyMeshGlobalQueue.enqueue(pending.vbo(), pending.poseMatrix(), pending.texture(), pending.colour(), pending.packedLight(), pending.style());
        }
        pendingSkinnedDraws.clear();

        for (PendingGpuSkinnedDraw pending : pendingGpuSkinnedDraws) {
            // The GPU path copies the deltas into a per-draw float snapshot, so later changes to
            // the maps do not affect this queued draw.
            float[] snapshot = pending.vbo().buildBoneSnapshot(boneDeltaMatrices);
            PolyMeshGlobalQueue.enqueueGpuSkinned(pending.vbo(), pending.poseMatrix(), pending.texture(), pending.colour(), pending.packedLight(), snapshot, pending.style());
        }
        pendingGpuSkinnedDraws.clear();

        // The PolyMesh queue is flushed before the deferred layer queue, so layer draws come after
        // the mesh draws of this call.
        PolyMeshGlobalQueue.flush();

        DeferredLayerQueue.flush();
    }

    @Override
    public GeoModel<IPlayerArm> getGeoModel() {
        return model;
    }

    @Override
    public IPlayerArm getAnimatable() {
        return animatable;
    }

    public List<GeoRenderLayer<IPlayerArm>> getRenderLayers() {
        return renderLayers.getRenderLayers();
    }

    public void fireCompileRenderLayersEvent() {}
    public boolean firePreRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) { return false; }
    public void firePostRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) {}

    @Override
    public void updateAnimatedTextureFrame(IPlayerArm animatable) {
        // Each texture is updated only when its lookup returns non-null; missing textures are
        // skipped silently.
        ResourceLocation mainTexture = getTextureLocation(animatable);
        if (mainTexture != null) CustomNativeImageBackedTexture.setAndUpdate(mainTexture);

        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers().forEach(textureLayer -> {
            ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);
            if (texture != null) CustomNativeImageBackedTexture.setAndUpdate(texture);
        });

        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers().forEach(modelLayerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(modelLayerId);
            // Only ModelLayer entries carry a model id and texture layers, so any other ILayer
            // type is skipped.
            if (!(layer instanceof ModelLayer modelLayer)) return;

            String layerModelId = modelLayer.modelId();
            // The texture is looked up by the layer's model id, and it is updated after that
            // layer's own texture layers.
            ResourceLocation texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModelId);

            modelLayer.textureLayers().forEach(textureLayerId -> {
                ResourceLocation layerTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayerId);
                if (layerTexture != null) CustomNativeImageBackedTexture.setAndUpdate(layerTexture);
            });

            if (texture != null) CustomNativeImageBackedTexture.setAndUpdate(texture);
        });
    }

    /**
     * Accumulates per-bone delta matrices for skinned PolyMesh and delegates cube rendering to GeckoLib.
     */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        // Built before GeckoLib draws the cubes. Because the parent's entry is read from the maps,
        // a bone whose parent has not run yet in this pass falls back to identity, like a root.
        Matrix4f built = buildModelSpaceMatrix(bone);
        Matrix4f restBuilt = buildRestSpaceMatrix(bone);
        Matrix4f delta = this.boneDeltaMatrices.computeIfAbsent(bone.getName(), k -> new Matrix4f());
        // delta = built * inverse(rest). For example, rest translate(0,2,0) and built
        // translate(1,2,0) give translate(1,0,0), the bone's animated offset.
        delta.set(restBuilt).invert().mulLocal(built);
        GeoRenderer.super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);

        // The cast requires every GeoBone to implement GeoBonePolyMeshAccess; otherwise a
        // ClassCastException ends the render.
        GeoBonePolyMeshAccess access = (GeoBonePolyMeshAccess) bone;
        ParsedPolyMesh polyMesh = access.animorph$getPolyMesh();
        if (polyMesh == null) return;

        // Skinned meshes can depend on bones not yet visited in the walk, so they are queued as
        // pending and finished once the walk is complete.
        if (polyMesh.isSkinned()) {
            queueSkinnedPolyMesh(bone, access, polyMesh, packedLight, colour);
            return;
        }

        poseStack.pushPose();
        // Mirrors X for the mesh. The model-view matrix is folded in because the queue draws
        // later, with its own matrices.
        poseStack.scale(-1.0f, 1.0f, 1.0f);
        Matrix4f poseMatrix = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());

        // Created the first time per bone and stored on the bone, so later frames reuse the same
        // VBO and only call upload.
        PolyMeshVBO vbo = access.animorph$getPolyMeshVBO();
        if (vbo == null) {
            vbo = new PolyMeshVBO(polyMesh, access.animorph$getTextureWidth(), access.animorph$getTextureHeight());
            access.animorph$setPolyMeshVBO(vbo);
        }
        vbo.upload();

        PolyMeshGlobalQueue.enqueue(vbo, poseMatrix, getTextureLocation(animatable), colour, packedLight, this.currentPolyMeshStyle);
        poseStack.popPose();
    }

    private PolyMeshRenderStyle resolvePolyMeshStyle() {
        ModelProperty modelProperty = this.animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty();
        // A missing model property resolves with null instead of failing.
        return PolyMeshRenderStyle.resolve(modelProperty != null ? modelProperty.getRenderType() : null);
    }

    private void queueSkinnedPolyMesh(GeoBone geoBone, GeoBonePolyMeshAccess access,
                                      ParsedPolyMesh polyMesh, int packedLight, int colour) {
        int tw = access.animorph$getTextureWidth();
        int th = access.animorph$getTextureHeight();

        // Starts from the entity pose snapshot rather than this bone's pose; bone motion comes
        // from the delta matrices at deform time.
        Matrix4f skinnedPose = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(this.entityModelMatrix);
        skinnedPose.scale(-1.0f, 1.0f, 1.0f);

        // Walks up to the top-level bone and applies only the rotation part of its rest matrix.
        // m30 to m32 are JOML's translation column and are zeroed. Wrapping it in X flips mirrors
        // the rotation to match the flipped pose, e.g. a Z rotation by θ becomes one by -θ. If the
        // root has no rest entry, no rotation is added.
        GeoBone rootBoneRef = geoBone;
        while (rootBoneRef.getParent() != null) rootBoneRef = rootBoneRef.getParent();
        Matrix4f rootRest = this.boneRestMatrices.get(rootBoneRef.getName());
        if (rootRest != null) {
            Matrix4f pureRot = new Matrix4f(rootRest);
            pureRot.m30(0.0f);
            pureRot.m31(0.0f);
            pureRot.m32(0.0f);
            Matrix4f flipX = new Matrix4f().scale(-1.0f, 1.0f, 1.0f);
            skinnedPose.mul(flipX).mul(pureRot).mul(flipX);
        }

        ResourceLocation texture = getTextureLocation(animatable);
        // The mesh is cached per bone the first time it is seen, and later frames reuse that
        // entry.
        if (isGl43Available()) {
            GpuSkinMeshVBO gpuVbo = ARM_GPU_SKIN_VBOS.computeIfAbsent(geoBone,
                    k -> new GpuSkinMeshVBO(polyMesh, tw, th));
            this.pendingGpuSkinnedDraws.add(new PendingGpuSkinnedDraw(gpuVbo, skinnedPose, texture, colour, packedLight, this.currentPolyMeshStyle));
        } else {
            SkinnedPolyMeshVBO skinnedVbo = ARM_SKINNED_VBOS.computeIfAbsent(geoBone,
                    k -> new SkinnedPolyMeshVBO(polyMesh, tw, th));
            // Stores the bone's delta Matrix4f by reference. The same instance is updated in
            // place, so deform later sees its final value for this pass; renderCubesOfBone has
            // already created it, so it is not null.
            this.pendingSkinnedDraws.add(new PendingSkinnedDraw(skinnedVbo, skinnedPose, texture, colour, packedLight, boneDeltaMatrices.get(geoBone.getName()), this.currentPolyMeshStyle));
        }
    }

    // Composes the parent's cached model-space matrix with this bone's local transform.
    // Each bone transform is:  T(-pos) * T(pivot) * Rz(rot.z) * Ry(rot.y) * Rx(rot.x) * S(scale) * T(-pivot)
    // where pos/rot/scale are read directly from the bone's current values.
    private Matrix4f buildModelSpaceMatrix(GeoBone bone) {
        // Rotations are passed straight to JOML, which takes radians.
        float tx = bone.getPosX(),   ty = bone.getPosY(),   tz = bone.getPosZ();
        float rx = bone.getRotX(), ry = bone.getRotY(), rz = bone.getRotZ();
        float sx = bone.getScaleX(),  sy = bone.getScaleY(),  sz = bone.getScaleZ();
        float px = bone.getPivotX(),  py = bone.getPivotY(),  pz = bone.getPivotZ();

        // Reuses the stored matrix for this name, so two bones with the same name share one entry
        // and overwrite each other.
        Matrix4f out = this.boneMatrices.computeIfAbsent(bone.getName(), k -> new Matrix4f());
        GeoBone parent = bone.getParent();
        Matrix4f parentMatrix = parent != null ? this.boneMatrices.get(parent.getName()) : null;
        if (parentMatrix != null) {
            out.set(parentMatrix);
        } else {
            out.identity();
        }

        // Only the X position is negated; Y and Z are used as-is. With post-multiplied rotations a
        // vertex is rotated about X first, then Y, then Z, around the pivot.
        out.translate(-tx, ty, tz)
                .translate(px, py, pz)
                .rotateZ(rz).rotateY(ry).rotateX(rx)
                .scale(sx, sy, sz)
                .translate(-px, -py, -pz);
        return out;
    }

    // Same chain as buildModelSpaceMatrix, but uses the bone's initial snapshot only.
    private Matrix4f buildRestSpaceMatrix(GeoBone bone) {
        // With no snapshot the bone is treated as zero offset, zero rotation and unit scale; the
        // pivot always comes from the bone itself.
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

        out.translate(-tx, ty, tz)
           .translate(px, py, pz)
           .rotateZ(rz).rotateY(ry).rotateX(rx)
           .scale(sx, sy, sz)
           .translate(-px, -py, -pz);
        return out;
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
                           int packedLight, int packedOverlay, int colour) {
        // Cubes that carry a text property are not drawn as geometry; the text pass in renderArm
        // draws them instead.
        if (cube instanceof GeoCubeAccess access && access.animorph$getTextCubeProperty() != null) return;
        GeoRenderer.super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }

    public ArmLayersRenderLayer getArmLayersRenderLayer() {
        return armLayersRenderLayer;
    }

    /**
     * Renders a single arm in its initial pose, hiding the opposite arm, then flushes the queued
     * PolyMesh draws.
     */
    public void renderVanillaArm(PoseStack matrixStack, IPlayerArm animatable, RenderType renderType,
                                 MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                 int packedLight, int packedOverlay, int colour, HumanoidArm arm) {
        // Unlike renderArm, no animation update runs here, and the opposite arm is always hidden.
        BakedGeoModel model = this.model.getBakedModel(animatable);
        if (model == null) return;

        modelState(animatable, model);
        this.entityModelMatrix.set(matrixStack.last().pose());
        this.currentPolyMeshStyle = resolvePolyMeshStyle();
        this.pendingSkinnedDraws.clear();
        this.pendingGpuSkinnedDraws.clear();
        hideOverlayChildBones(animatable, model);
        // Visibility is set before the walk. Overlay bones stay hidden through the arm-texture,
        // layer and suit passes and are restored only afterwards.
        BoneLookupCache.getBone(model, arm.getOpposite().getSerializedName() + "_arm").ifPresent(bone -> bone.setHidden(true));

        BoneLookupCache.getBone(model, arm.getSerializedName() + "_arm").ifPresent(geoBone -> {
            geoBone.setHidden(false);
            // Reset to the initial pose so animations don't move the arm.
            resetBoneToInitial(geoBone);
            matrixStack.pushPose();
            renderRecursively(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
            armLayersRenderLayer.renderArmTextureLayer(matrixStack, geoBone, animatable, bufferSource, packedLight, partialTick, packedOverlay);
            applyRenderLayersForBone(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
            matrixStack.popPose();
        });

        armLayersRenderLayer.renderSuitLayers(matrixStack, animatable, bufferSource, packedLight, partialTick, packedOverlay, arm, false);

        restoreOverlayChildBones(animatable, model);

        // Same finish as renderArm: deform or snapshot with the final deltas, then flush both
        // queues.
        for (PendingSkinnedDraw pending : pendingSkinnedDraws) {
            pending.vbo().deform(boneDeltaMatrices, pending.containerMatrix());
            PolyMeshGlobalQueue.enqueue(pending.vbo(), pending.poseMatrix(), pending.texture(), pending.colour(), pending.packedLight(), pending.style());
        }
        pendingSkinnedDraws.clear();

        for (PendingGpuSkinnedDraw pending : pendingGpuSkinnedDraws) {
            float[] snapshot = pending.vbo().buildBoneSnapshot(boneDeltaMatrices);
            PolyMeshGlobalQueue.enqueueGpuSkinned(pending.vbo(), pending.poseMatrix(), pending.texture(), pending.colour(), pending.packedLight(), snapshot, pending.style());
        }
        pendingGpuSkinnedDraws.clear();

        PolyMeshGlobalQueue.flush();
        DeferredLayerQueue.flush();
    }

    /** Recursively resets a bone and all its children to their initial snapshot values. */
    private void resetBoneToInitial(GeoBone bone) {
        // A bone without a snapshot is left unchanged, and its children are not visited either.
        BoneSnapshot snap = bone.getInitialSnapshot();
        if (snap == null) return;

        bone.setPosX(snap.getOffsetX());
        bone.setPosY(snap.getOffsetY());
        bone.setPosZ(snap.getOffsetZ());
        bone.setRotX(snap.getRotX());
        bone.setRotY(snap.getRotY());
        bone.setRotZ(snap.getRotZ());
        bone.setScaleX(snap.getScaleX());
        bone.setScaleY(snap.getScaleY());
        bone.setScaleZ(snap.getScaleZ());

        for (GeoBone child : bone.getChildBones()) {
            resetBoneToInitial(child);
        }
    }

    /**
     * Shows every bone, then hides each mapped bone whose model part the player has turned off;
     * names not present in the model are ignored.
     */
    private void modelState(IPlayerArm animatable, BakedGeoModel model) {
        AbstractClientPlayer player = animatable.animorph$getPlayer();

        // Reset all bones to visible before applying the player's model part visibility.
        for (GeoBone bone : model.topLevelBones()) {
            setHiddenRecursively(bone, false);
        }

        layerParts.forEach((boneName, part) -> {
            if (part == null) return;
            BoneLookupCache.getBone(model, boneName).ifPresent(bone -> {
                bone.setHidden(!player.isModelPartShown(part));
            });
        });
    }

    private void setHiddenRecursively(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) {
            setHiddenRecursively(child, hidden);
        }
    }

    private void hideOverlayChildBones(IPlayerArm animatable, BakedGeoModel model) {
        // For each layer id of the model property, unknown ids are skipped, and so are model
        // layers that have texture layers; every other layer's hideBones are hidden.
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getLayers().keySet().forEach(layerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(layerId);
            if (layer == null) return;
            if (layer instanceof ModelLayer modelLayer && !modelLayer.textureLayers().isEmpty()) return;

            for (String boneName : layer.hideBones()) {
                BoneLookupCache.getBone(model, boneName).ifPresent(bone -> bone.setHidden(true));
            }
        });
    }

    /**
     * Uses the same filter as hideOverlayChildBones. Each hidden name and its "_2" variant get
     * their visibility back, e.g. "jacket" and "jacket_2" both follow the JACKET toggle.
     */
    private void restoreOverlayChildBones(IPlayerArm animatable, BakedGeoModel model) {
        AbstractClientPlayer player = animatable.animorph$getPlayer();
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getLayers().keySet().forEach(layerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(layerId);
            if (layer == null) return;
            if (layer instanceof ModelLayer modelLayer && !modelLayer.textureLayers().isEmpty()) return;

            for (String boneName : layer.hideBones()) {
                restoreOverlayBone(model, player, boneName);
                restoreOverlayBone(model, player, boneName + "_2");
            }
        });
    }

    private void restoreOverlayBone(BakedGeoModel model, AbstractClientPlayer player, String boneName) {
        BoneLookupCache.getBone(model, boneName).ifPresent(bone -> {
            PlayerModelPart modelPart = layerParts.get(boneName);
            // A bone with no mapped part is always made visible; a mapped one follows the player's
            // toggle.
            bone.setHidden(modelPart != null && !player.isModelPartShown(modelPart));
        });
    }

    public ArmModel getModel() {
        return model;
    }
}
