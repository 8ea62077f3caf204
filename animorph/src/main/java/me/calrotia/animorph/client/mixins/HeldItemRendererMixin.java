/*
 * Replaces first-person arm and item drawing for morphed players, using one PlayerArmRenderer that
 * the constructor hook creates and the accessor exposes. renderArmHoldingItem has two hooks. The
 * HEAD hook draws custom arms when they are enabled, and the second hook, at the renderer lookup,
 * draws the vanilla-shaped arm with the morph texture. renderArm and renderFirstPersonItem swap in
 * morph arms the same way. renderItem adds accessory layers just before the frame's buffers are
 * drawn. Each drawing hook pushes the matrix stack before it draws, pops it afterwards, and all
 * but renderItem cancel the vanilla call.
 */
package me.calrotia.animorph.client.mixins;

import com.llamalad7.mixinextras.sugar.Local;

import me.calrotia.animorph.client.interfaces.HeldItemRendererAccessor;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.renderer.PlayerArmRenderer;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(class_759.class)
public abstract class HeldItemRendererMixin implements HeldItemRendererAccessor {

    /**
     * Shared by every render hook. The renderArmHoldingItem HEAD hook dereferences it with no
     * guard, so it must be set by the constructor hook before any rendering.
     */
    @Unique
    private PlayerArmRenderer playerArmRenderer;

    /**
     * Used to reach the local player and the entity renderer lookup. It also supplies the value
     * passed where the arm renderer expects tickDelta.
     */
    @Shadow @Final private class_310 field_4050;

    @Shadow protected abstract void method_3219(class_4587 matrices, class_4597 vertexConsumers, int light, float equipProgress, float swingProgress, class_1306 arm);

    /**
     * Runs at the constructor's end so the arm renderer gets a fully built host. The cast through
     * Object is needed because the mixin class is not a subtype of the target at compile time.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void init(CallbackInfo ci) {
        this.playerArmRenderer = new PlayerArmRenderer((class_759) (Object) this);
    }

    @Inject(method = "renderArmHoldingItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/entity/EntityRenderDispatcher;getRenderer(Lnet/minecraft/entity/Entity;)Lnet/minecraft/client/render/entity/EntityRenderer;"), cancellable = true)
    private void renderArmHoldingItem(class_4587 matrices, class_4597 vertexConsumers, int light, float equipProgress, float swingProgress, class_1306 arm, CallbackInfo ci, @Local class_742 abstractClientPlayerEntity) {

        if (!(abstractClientPlayerEntity instanceof IPlayerMorph player)) {
            return;
        }

        // When custom arms show, the HEAD hook draws them, so this path stays out to avoid drawing
        // the arm twice.
        if (player.animorph$getFirstPersonProperty().customArms().show()) return;

        if (!((Object) this.field_4050.method_1561().method_3953(abstractClientPlayerEntity) instanceof PlayerMorphRenderer)) {
            return;
        }

        // A morph with no model property has nothing to draw, so the vanilla arm is kept.
        if (player.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() == null) {
            return;
        }

        // The push is paired with the pop below. The cancel comes after the pop so the stack is
        // balanced and vanilla does not draw a second arm.
        matrices.method_22903();

        boolean rightArm = arm == class_1306.field_6183;

        matrices.method_46416(-0.1f, 1.5f, -0.1f);
        // Both arms get the same offset, but the left arm rolls 185 degrees instead of 180,
        // tilting it an extra 5 degrees.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rightArm ? 180 : 185));

        class_1921 renderLayer = class_1921.method_23578(player.animorph$getModel().getTextureResource(player));
        class_4588 vertexConsumer = vertexConsumers.getBuffer(renderLayer);

        // The layer and the buffer come from the same morph texture, so the arm is drawn with the
        // morph's skin rather than the player's.
        playerArmRenderer.renderVanillaArm(
                matrices,
                this.playerArmRenderer.getAnimatable(),
                renderLayer,
                vertexConsumers,
                vertexConsumer,
                this.field_4050.method_60646().method_60637(true),
                light,
                class_4608.field_21444,
                -1,
                arm);

        matrices.method_22909();
        ci.cancel();
    }

    /**
     * Runs before the other renderArmHoldingItem hook and cancels it when it draws. The player
     * comes from the arm renderer's animatable, not from the method arguments, and is cast to
     * IPlayerMorph without a check.
     */
    @Inject(method = "renderArmHoldingItem", at = @At("HEAD"), cancellable = true)
    private void renderCustomArmHoldingItem(class_4587 matrices, class_4597 vertexConsumers, int light, float equipProgress, float swingProgress, class_1306 arm, CallbackInfo ci) {
        IPlayerMorph player = (IPlayerMorph) playerArmRenderer.getAnimatable().animorph$getPlayer();
        if (!player.animorph$getFirstPersonProperty().customArms().show()) return;

        matrices.method_22903();

        boolean rightArm = arm == class_1306.field_6183;
        float side = rightArm ? 1.0f : -1.0f;
        // The same offset (down 1.5, back 1.0) is used in renderFirstPersonItem and renderItem, so
        // custom arms, their items and accessory layers share one origin.
        matrices.method_46416(0.0f, -1.5f, -1.0f);

        class_1921 renderLayer = class_1921.method_23578(player.animorph$getModel().getTextureResource(player));
        class_4588 vertexConsumer = vertexConsumers.getBuffer(renderLayer);

        // The bothHands flag is passed through so the arm renderer decides whether one or both
        // arms appear for this call.
        playerArmRenderer.renderArm(
                matrices,
                renderLayer,
                vertexConsumers,
                vertexConsumer,
                this.field_4050.method_60646().method_60637(true),
                light,
                class_4608.field_21444,
                -1,
                arm,
                player.animorph$getFirstPersonProperty().customArms().bothHands());

        matrices.method_22909();
        ci.cancel();
    }

    /**
     * Uses the same three guards as the held-item hook. Calling cancel early only marks the
     * vanilla arm as skipped; the drawing below still runs.
     */
    @Inject(method = "renderArm", at = @At("HEAD"), cancellable = true)
    private void renderArm(class_4587 matrices, class_4597 vertexConsumers, int light, class_1306 arm, CallbackInfo ci) {
        if (!(field_4050.field_1724 instanceof IPlayerMorph player)) {
            return;
        }

        if (!((Object) field_4050.method_1561().method_3953(field_4050.field_1724) instanceof PlayerMorphRenderer)) {
            return;
        }

        if (player.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() == null) {
            return;
        }

        ci.cancel();

        matrices.method_22903();
        // The transforms apply in order: flip 180 degrees, lift 1.25, then the fixed 90, 92 and 45
        // degree turns that set the arm's pose.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180));
        matrices.method_22904(0.0, 1.25f, 0.0);

        matrices.method_22907(class_7833.field_40718.rotationDegrees(90));
        float side = arm == class_1306.field_6183 ? 1.0f : -1.0f;

        matrices.method_22907(class_7833.field_40716.rotationDegrees(92));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(45));
        // The side sign mirrors the pose. The right arm (side 1) rolls -41 degrees and shifts
        // +0.3; the left arm (side -1) rolls +41 and shifts -0.3.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(side * -41.0f));

        matrices.method_46416(side * 0.3f, -1.1f, -0.45f);

        class_1921 renderLayer = class_1921.method_23578(player.animorph$getModel().getTextureResource(player));
        // The buffer is built from a second lookup of the same texture layer, so it matches
        // renderLayer.
        class_4588 vertexConsumer = vertexConsumers.getBuffer(class_1921.method_23578(player.animorph$getModel().getTextureResource(player)));

        playerArmRenderer.renderVanillaArm(
                matrices,
                this.playerArmRenderer.getAnimatable(),
                renderLayer,
                vertexConsumers,
                vertexConsumer,
                this.field_4050.method_60646().method_60637(true),
                light,
                class_4608.field_21444,
                -1,
                arm);

        matrices.method_22909();

    }

    /**
     * The player is cast to IPlayerMorph with no check. Nothing changes unless customRenderItems
     * is set, and with custom arms hidden the vanilla item drawing still runs.
     */
    @Inject(method = "renderFirstPersonItem", at = @At("HEAD"), cancellable = true)
    private void renderFirstPersonItem(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item, float equipProgress, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
        IPlayerMorph playerMorph = (IPlayerMorph) player;

        if (!playerMorph.animorph$getFirstPersonProperty().customArms().customRenderItems()) return;

        boolean isMainHand = hand == class_1268.field_5808;
        // The main hand maps to the player's main arm and the off hand to the opposite arm. For
        // example, a left-handed player's main hand draws the left arm.
        class_1306 arm = isMainHand ? player.method_6068() : player.method_6068().method_5928();

        if (playerMorph.animorph$getFirstPersonProperty().customArms().show()) {

            // An empty off hand is cancelled without drawing, so an empty off hand does not add a
            // second arm pass.
            if (item.method_7960() && !isMainHand) {
                ci.cancel();
                return;
            }
            class_1921 renderLayer = class_1921.method_23578(playerMorph.animorph$getModel().getTextureResource(playerMorph));
            class_4588 vertexConsumer = vertexConsumers.getBuffer(renderLayer);

            matrices.method_22903();
            matrices.method_46416(0.0f, -1.5f, -1.0f);
            // Unlike the other hooks, this one passes the method's own tickDelta.
            playerArmRenderer.renderArm(
                    matrices,
                    renderLayer,
                    vertexConsumers,
                    vertexConsumer,
                    tickDelta,
                    light,
                    class_4608.field_21444,
                    -1,
                    arm,
                    playerMorph.animorph$getFirstPersonProperty().customArms().bothHands());
            matrices.method_22909();

            ci.cancel();
        }
    }

    /**
     * Injected just before the immediate provider's draw, so the accessory geometry added here is
     * flushed in that same draw. The vanilla call is not cancelled.
     */
    @Inject(method = "renderItem(FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider$Immediate;Lnet/minecraft/client/network/ClientPlayerEntity;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/VertexConsumerProvider$Immediate;draw()V", shift = At.Shift.BEFORE))
    private void renderItem(float tickDelta, class_4587 matrices, class_4597.class_4598 vertexConsumers, class_746 player, int light, CallbackInfo ci) {
        if (!(player instanceof IPlayerMorph playerMorph)) return;

        if (!((Object) this.field_4050.method_1561().method_3953(player) instanceof PlayerMorphRenderer)) {
            return;
        }

        // Without a model property there are no morph accessories to add.
        if (playerMorph.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() == null) {
            return;
        }

        matrices.method_22903();
        matrices.method_46416(0.0f, -1.5f, -1.0f);
        // Accessory layers come from the arm renderer's layer and use the shared -1.5/-1.0 origin
        // of the custom arms.
        playerArmRenderer.getArmLayersRenderLayer().renderAccessoryLayers(matrices, playerArmRenderer.getAnimatable(), vertexConsumers, light, tickDelta, class_4608.field_21444);
        matrices.method_22909();
    }

    @Override
    public PlayerArmRenderer animorph$getPlayerArmRenderer() {
        // Returns the instance made in the constructor hook, so callers share the arm renderer
        // every hook uses.
        return this.playerArmRenderer;
    }
}
