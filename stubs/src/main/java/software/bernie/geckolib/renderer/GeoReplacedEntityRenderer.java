// Stand-in for GeckoLib's software.bernie.geckolib.renderer.GeoReplacedEntityRenderer.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayersContainer;

/**
 * Renders an entity with a GeckoLib model in place of its own. Each frame it orients the pose
 * stack, advances the animatable's animations and walks the bone tree (drawing nothing itself).
 */
public class GeoReplacedEntityRenderer<E extends Entity, T extends GeoAnimatable> extends EntityRenderer<E> implements GeoRenderer<T> {
    protected final GeoRenderLayersContainer<T> renderLayers = new GeoRenderLayersContainer<>(this);
    protected final GeoModel<T> model;
    protected final T animatable;
    protected E currentEntity;

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model, T animatable) {
        super(renderManager);
        this.model = model;
        this.animatable = animatable;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    @Override
    public T getAnimatable() {
        return this.animatable;
    }

    @Override
    public long getInstanceId(T animatable) {
        return this.currentEntity.getId();
    }

    @Override
    public ResourceLocation getTextureLocation(E entity) {
        return GeoRenderer.super.getTextureLocation(this.animatable);
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return this.renderLayers.getRenderLayers();
    }

    public GeoReplacedEntityRenderer<E, T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        this.renderLayers.addLayer(renderLayer);
        return this;
    }

    @Override
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.currentEntity = entity;
        defaultRender(poseStack, this.animatable, bufferSource, null, null, entityYaw, partialTick, packedLight);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        LivingEntity livingEntity = this.currentEntity instanceof LivingEntity entity ? entity : null;
        float lerpBodyRot = livingEntity == null ? this.currentEntity.getYRot() : Mth.rotLerp(partialTick, livingEntity.yBodyRotO, livingEntity.yBodyRot);
        float nativeScale = livingEntity == null ? 1 : livingEntity.getScale();

        poseStack.scale(nativeScale, nativeScale, nativeScale);
        applyRotations(animatable, poseStack, this.currentEntity.tickCount + partialTick, lerpBodyRot, partialTick, nativeScale);

        if (!isReRender) {
            float limbSwing = 0;
            float limbSwingAmount = 0;
            if (livingEntity != null && livingEntity.isAlive()) {
                // The walk position is passed on as it is, even for babies; GeckoLib triples it
                // for baby entities and keeps limb swing at zero for riding entities.
                limbSwing = livingEntity.walkAnimation.position(partialTick);
                limbSwingAmount = Math.min(livingEntity.walkAnimation.speed(partialTick), 1);
            }
            Vec3 velocity = this.currentEntity.getDeltaMovement();
            float avgVelocity = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f;
            AnimationState<T> animationState = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick,
                    avgVelocity >= getMotionAnimThreshold(animatable) && limbSwingAmount != 0);
            long instanceId = getInstanceId(animatable);

            animationState.setData(DataTickets.TICK, animatable.getTick(this.currentEntity));
            animationState.setData(DataTickets.ENTITY, this.currentEntity);
            // No ENTITY_MODEL_DATA is put into the state before the model reads it, whereas
            // GeckoLib stores an EntityModelData there with the sitting, baby, head yaw and head
            // pitch values.
            getGeoModel().addAdditionalStateData(animatable, instanceId, animationState::setData);
            getGeoModel().handleAnimations(animatable, instanceId, animationState, partialTick);
        }
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    /** Turns the model to face the entity's body yaw. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Only the yaw turn is applied here and isShaking is never consulted, whereas GeckoLib
        // adds a shaking wobble to the yaw and tilts dying, sleeping, spin-attacking or
        // upside-down-named entities.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - rotationYaw)));
    }

    protected boolean isShaking(T animatable) {
        return this.currentEntity.isFullyFrozen();
    }

    /**
     * No event is posted, unlike GeckoLib, whose listeners can add render layers through it.
     */
    @Override
    public void fireCompileRenderLayersEvent() {}

    /** No loader event bus here, so nothing can cancel the render. */
    @Override
    public boolean firePreRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) {
        return true;
    }

    @Override
    public void firePostRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) {}

    /** No animated textures are uploaded by this stand-in, so there is no frame to advance. */
    @Override
    public void updateAnimatedTextureFrame(T animatable) {}
}
