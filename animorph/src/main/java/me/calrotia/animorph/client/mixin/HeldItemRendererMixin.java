/*
 * Takes over parts of first-person hand rendering for morphed players. It draws either the morph
 * model's own arm through a shared PlayerArmRenderer, or a vanilla-shaped arm that uses the morph
 * texture, and then suppresses the vanilla drawing. The constructor hook builds the
 * PlayerArmRenderer that every other hook uses. For the bare arm, the HEAD hook on renderPlayerArm
 * runs first; only when it returns without cancelling does the later getRenderer hook decide. The
 * hook before endBatch adds accessory layers and flushes DeferredLayerQueue, so all of this
 * reaches the buffers before vanilla submits them.
 */
package me.calrotia.animorph.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import me.calrotia.animorph.client.interfaces.HeldItemRendererAccessor;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.renderer.PlayerArmRenderer;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;
import me.calrotia.animorph.client.renderer.layers.DeferredLayerQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(ItemInHandRenderer.class)
public abstract class HeldItemRendererMixin implements
  HeldItemRendererAccessor {
    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    protected abstract void renderPlayerArm(PoseStack matrices, MultiBufferSource vertexConsumers, int light, float equipProgress, float swingProgress, HumanoidArm arm);

    @Unique
    private PlayerArmRenderer animorph$playerArmRenderer;

    /**
     * Runs at the end of the constructor, so the wrapped ItemInHandRenderer is fully built. Every
     * render hook below dereferences this field without a null check, so it must be set before any
     * frame is drawn.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void init(CallbackInfo ci) {
        animorph$playerArmRenderer = new PlayerArmRenderer((ItemInHandRenderer) (Object) this);
    }

    @Inject(method = "renderPlayerArm", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;getRenderer(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/client/renderer/entity/EntityRenderer;"), cancellable = true)
    private void renderArmHoldingItem(PoseStack matrices, MultiBufferSource vertexConsumers, int light, float equipProgress, float swingProgress, HumanoidArm arm, CallbackInfo ci, @Local AbstractClientPlayer player) {
        if (!(player instanceof IPlayerMorph playerMorph)) {
            return;
        }
        if (!(this.minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerMorphRenderer)) {
            return;
        }

        // Draws the vanilla-style arm only when custom arms are hidden and the model has a model
        // property. In every other case nothing is drawn here, yet the cancel below still hides
        // the vanilla arm.
        if (!playerMorph.animorph$getFirstPersonProperty().customArms().show() && playerMorph.animorph$getModel() != null && playerMorph.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() != null) {
            matrices.pushPose();
            boolean isRightArm = arm == HumanoidArm.RIGHT;
            matrices.translate(-0.1f, 1.5f, -0.1f);
            // The right arm turns 180 degrees about Z and the left arm turns 185, so the two arms
            // are not exact mirrors.
            matrices.mulPose(Axis.ZP.rotationDegrees(isRightArm ? 180 : 185));
            RenderType renderLayer = RenderType.entityCutoutNoCull(playerMorph.animorph$getModel().getTextureResource(playerMorph));
            VertexConsumer vertexConsumer = vertexConsumers.getBuffer(renderLayer);
            this.animorph$playerArmRenderer.renderVanillaArm(matrices, this.animorph$playerArmRenderer.getAnimatable(), renderLayer, vertexConsumers, vertexConsumer, this.minecraft.getTimer().getGameTimeDeltaPartialTick(true), light, OverlayTexture.NO_OVERLAY, -1, arm);
            matrices.popPose();
        }
        // Reached whenever the player is a morph drawn by PlayerMorphRenderer. The vanilla arm is
        // therefore suppressed even when the custom-arm branch in the HEAD hook gave up, for
        // example because the baked model was null.
        ci.cancel();
    }

    @Inject(method = "renderPlayerArm", at = @At("HEAD"), cancellable = true)
    private void renderCustomArmHoldingItem(PoseStack matrices, MultiBufferSource vertexConsumers, int light, float equipProgress, float swingProgress, HumanoidArm arm, CallbackInfo ci) {
        // Reads the player from the arm renderer's animatable rather than from a vanilla local,
        // because at HEAD vanilla has not fetched the player yet. The cast assumes that object
        // implements IPlayerMorph.
        IPlayerMorph playerMorph = (IPlayerMorph) this.animorph$playerArmRenderer.getAnimatable().animorph$getPlayer();
        if (playerMorph == null || playerMorph.animorph$getModel() == null) {
            return;
        }

        if (playerMorph.animorph$getFirstPersonProperty().customArms().show()) {
            // Returning without cancelling lets vanilla continue to the getRenderer hook above.
            // That hook then cancels, so no arm at all is drawn when the baked model is missing.
            if (this.animorph$playerArmRenderer.getModel().getBakedModel(this.animorph$playerArmRenderer.getAnimatable()) == null) {
                return;
            }
            matrices.pushPose();
            boolean isRightArm = arm == HumanoidArm.RIGHT;
            float side = isRightArm ? 1.0f : -1.0f;
            // Shifts down 1.5 and back 1.0. The same offset is used for held items and accessory
            // layers, so all three line up.
            matrices.translate(0.0f, -1.5f, -1.0f);
            RenderType renderLayer = RenderType.entityCutoutNoCull(playerMorph.animorph$getModel().getTextureResource(playerMorph));
            VertexConsumer vertexConsumer = vertexConsumers.getBuffer(renderLayer);
            // The bothHands flag from the first-person settings is passed through so the arm
            // renderer can decide whether to draw one arm or both.
            this.animorph$playerArmRenderer.renderArm(matrices, renderLayer, vertexConsumers, vertexConsumer, this.minecraft.getTimer().getGameTimeDeltaPartialTick(true), light, OverlayTexture.NO_OVERLAY, -1, arm, playerMorph.animorph$getFirstPersonProperty().customArms().bothHands());
            matrices.popPose();
            ci.cancel();
        }
    }

    /**
     * Replaces the arm drawn beside a held map, under the same morph and model-property checks
     * used for the bare arm.
     */
    @Inject(method = "renderMapHand", at = @At("HEAD"), cancellable = true)
    private void renderArm(PoseStack matrices, MultiBufferSource vertexConsumers, int light, HumanoidArm arm, CallbackInfo ci) {
        if (!(this.minecraft.player instanceof IPlayerMorph playerMorph)) {
            return;
        }
        if (!(this.minecraft.getEntityRenderDispatcher().getRenderer(this.minecraft.player) instanceof PlayerMorphRenderer)) {
            return;
        }

        if (playerMorph.animorph$getModel() == null || playerMorph.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() == null) {
            return;
        }
        // Cancels before drawing, so vanilla's map hand is skipped even if the drawing below
        // fails.
        ci.cancel();

        matrices.pushPose();
        matrices.mulPose(Axis.XP.rotationDegrees(180));
        matrices.translate(0, 1.25, 0);
        // Flips the pose 180 degrees about X, lifts it by 1.25, then turns 90 degrees about Z.
        // This sets up the base orientation for the per-side adjustments that follow.
        matrices.mulPose(Axis.ZP.rotationDegrees(90));

        float side = (arm == HumanoidArm.RIGHT ? 1.f : -1.f);

        matrices.mulPose(Axis.YP.rotationDegrees(92));
        matrices.mulPose(Axis.XP.rotationDegrees(45));
        // The roll and the sideways shift mirror by arm. The right arm (side 1) rolls -41 degrees
        // and moves +0.3 on x; the left arm rolls +41 degrees and moves -0.3.
        matrices.mulPose(Axis.ZP.rotationDegrees(side * -41));
        matrices.translate(side * 0.3f, -1.1f, -0.45f);

        RenderType renderLayer = RenderType.entityCutoutNoCull(playerMorph.animorph$getModel().getTextureResource(playerMorph));
        VertexConsumer vertexConsumer = vertexConsumers.getBuffer(RenderType.entityCutoutNoCull(playerMorph.animorph$getModel().getTextureResource(playerMorph)));
        this.animorph$playerArmRenderer.renderVanillaArm(matrices, this.animorph$playerArmRenderer.getAnimatable(), renderLayer, vertexConsumers, vertexConsumer, this.minecraft.getTimer().getGameTimeDeltaPartialTick(true), light, OverlayTexture.NO_OVERLAY, -1, arm);
        matrices.popPose();
    }

    /**
     * When the morph's first-person settings enable custom item rendering and custom arms are
     * shown, this draws the morph arm for the given hand and skips vanilla's rendering of that
     * hand.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void renderFirstPersonItem(AbstractClientPlayer player, float tickDelta, float pitch, InteractionHand hand, float swingProgress, ItemStack item, float equipProgress, PoseStack matrices, MultiBufferSource vertexConsumers, int light, CallbackInfo ci) {
        IPlayerMorph playerMorph = (IPlayerMorph) player;

        if (playerMorph.animorph$getModel() == null) {
            return;
        }

        // Without customRenderItems the hook returns, and vanilla draws this hand's item and arm
        // unchanged.
        if (!playerMorph.animorph$getFirstPersonProperty().customArms().customRenderItems()) {
            return;
        }

        boolean isMainHand = hand == InteractionHand.MAIN_HAND;
        // Maps the hand to a side. The main hand uses the player's main arm, and the off hand uses
        // the opposite one, so a left-handed player's off hand becomes RIGHT.
        HumanoidArm arm = isMainHand ? player.getMainArm() : player.getMainArm().getOpposite();

        if (playerMorph.animorph$getFirstPersonProperty().customArms().show()) {
            if (this.animorph$playerArmRenderer.getModel().getBakedModel(this.animorph$playerArmRenderer.getAnimatable()) == null) {
                return;
            }
            // An empty off hand is cancelled without drawing anything, so only the main-hand pass
            // draws the custom arm in that case.
            if (item.isEmpty() && !isMainHand) {
                ci.cancel();
                return;
            }

            RenderType renderLayer = RenderType.entityCutoutNoCull(playerMorph.animorph$getModel().getTextureResource(playerMorph));
            VertexConsumer vertexConsumer = vertexConsumers.getBuffer(renderLayer);

            matrices.pushPose();
            matrices.translate(0.0f, -1.5f, -1.0f);
            // Uses the tickDelta vanilla passed in, unlike the other hooks, which read the partial
            // tick from the client timer.
            this.animorph$playerArmRenderer.renderArm(matrices, renderLayer, vertexConsumers, vertexConsumer, tickDelta, light, OverlayTexture.NO_OVERLAY, -1, arm, playerMorph.animorph$getFirstPersonProperty().customArms().bothHands());
            matrices.popPose();
            ci.cancel();
        }
    }

    /**
     * Injected right before the buffer source's endBatch, so the accessory geometry and the
     * flushed deferred layers are submitted in the same batch as the hands.
     */
    @Inject(method = "renderHandsWithItems", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;endBatch()V", shift = At.Shift.BEFORE))
    private void renderItem(float tickDelta, PoseStack matrices, MultiBufferSource.BufferSource vertexConsumers, LocalPlayer player, int light, CallbackInfo ci) {
        if (!(player instanceof IPlayerMorph playerMorph)) {
            return;
        }
        if (!(this.minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerMorphRenderer)) {
            return;
        }

        if (playerMorph.animorph$getModel() == null || playerMorph.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() == null) {
            return;
        }

        matrices.pushPose();
        // Uses the same downward and backward offset as the custom arm draws, so accessories sit
        // on the arm.
        matrices.translate(0.0f, -1.5f, -1.0f);
        this.animorph$playerArmRenderer.getArmLayersRenderLayer().renderAccessoryLayers(matrices, this.animorph$playerArmRenderer.getAnimatable(), vertexConsumers, light, tickDelta, OverlayTexture.NO_OVERLAY);
        matrices.popPose();

        // Empties whatever DeferredLayerQueue has collected. This still happens before the vanilla
        // endBatch call that follows this hook.
        DeferredLayerQueue.flush();
    }

    @Override
    public PlayerArmRenderer animorph$getPlayerArmRenderer() {
        // Exposes the shared arm renderer through HeldItemRendererAccessor. It is null only before
        // the constructor hook has run.
        return this.animorph$playerArmRenderer;
    }
}
