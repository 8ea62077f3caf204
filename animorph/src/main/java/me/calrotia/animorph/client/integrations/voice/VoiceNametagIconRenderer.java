package me.calrotia.animorph.client.integrations.voice;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.PlayerMorphNametagRenderEvent;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import su.plo.voice.api.client.PlasmoVoiceClient;

/**
 * Draws the voice/status icon (speaker, disconnected, group, ...) above morphed players, next to
 * Animorph's own nametag, for Simple Voice Chat or Plasmo Voice. It listens to
 * {@link PlayerMorphNametagRenderEvent}, which carries the pose stack, buffer source, light and
 * label of the nametag being rendered.
 */
public final class VoiceNametagIconRenderer {

    private VoiceNametagIconRenderer() {
    }

    public static void register() {
        ClientMorphAPI.getEventBus().register(PlayerMorphNametagRenderEvent.class, VoiceNametagIconRenderer::onNametagRender);
    }

    private static void onNametagRender(PlayerMorphNametagRenderEvent event) {
        AbstractClientPlayer player = event.getPlayer();

        // SVC is checked first to match the manager's precedence. The return ensures only one
        // mod's icon is ever drawn.
        if (VoiceChatManager.isSimpleVoiceChatActive()) {
            ResourceLocation icon = SimpleVoiceChatNametagIcon.resolveIcon(player);
            if (icon != null) {
                renderSvcIcon(icon, player, event);
            }
            return;
        }

        if (VoiceChatManager.isPlasmoVoiceActive()) {
            PlasmoVoiceClient voiceClient = VoiceChatManager.getPlasmoVoiceClient();
            // The Plasmo client may not be injected yet; in that case nothing is drawn this frame.
            if (voiceClient == null) {
                return;
            }
            ResourceLocation icon = PlasmoVoiceNametagIcon.resolveIcon(voiceClient, player);
            if (icon != null) {
                renderPlasmoIcon(icon, player, event);
            }
        }
    }

    /**
     * Draws a Simple Voice Chat icon sprite from the GUI sprite atlas as a 10x10 quad right of the
     * label, billboarded with the camera orientation. Alpha is 32 when sneaking; otherwise the quad
     * is drawn opaque plus a faded see-through pass.
     */
    private static void renderSvcIcon(ResourceLocation icon, AbstractClientPlayer player, PlayerMorphNametagRenderEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getBufferSource();
        int light = event.getPackedLight();

        poseStack.pushPose();
        // The anchor is lifted to 0.5 blocks above the top of the player's bounding box.
        poseStack.translate(0.0D, player.getBbHeight() + 0.5D, 0.0D);
        // Rotating by the camera orientation keeps the quad facing the camera.
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        // At this scale one unit is one font pixel, so the 10-unit quad is 0.25 blocks wide. The
        // negative Y makes y grow downward, as in text.
        poseStack.scale(0.025F, -0.025F, 0.025F);
        poseStack.translate(0.0D, -1.0D, 0.0D);

        // Place the icon just right of the label.
        float offset = minecraft.font.width(event.getLabel()) / 2 + 2;
        // The sprite covers a sub-rectangle of the GUI atlas, so its U0/U1/V0/V1 are used instead
        // of 0..1.
        TextureAtlasSprite sprite = minecraft.getGuiSprites().getSprite(icon);
        int fadeAlpha = 0x20; // Faded alpha for sneaking and the see-through pass.
        VertexConsumer builder = bufferSource.getBuffer(RenderType.text(sprite.atlasLocation()));

        // While sneaking, only one faded quad is drawn and no see-through pass, so the icon is not
        // visible through blocks.
        if (player.isDiscrete()) {
            svcVertex(builder, poseStack, offset, 10F, sprite.getU0(), sprite.getV1(), fadeAlpha, light);
            svcVertex(builder, poseStack, offset + 10F, 10F, sprite.getU1(), sprite.getV1(), fadeAlpha, light);
            svcVertex(builder, poseStack, offset + 10F, 0F, sprite.getU1(), sprite.getV0(), fadeAlpha, light);
            svcVertex(builder, poseStack, offset, 0F, sprite.getU0(), sprite.getV0(), fadeAlpha, light);
        } else {
            // Vertex order is bottom-left, bottom-right, top-right, top-left. With Y flipped, y=10
            // is the bottom and takes V1.
            svcVertex(builder, poseStack, offset, 10F, sprite.getU0(), sprite.getV1(), 0xFF, light);
            svcVertex(builder, poseStack, offset + 10F, 10F, sprite.getU1(), sprite.getV1(), 0xFF, light);
            svcVertex(builder, poseStack, offset + 10F, 0F, sprite.getU1(), sprite.getV0(), 0xFF, light);
            svcVertex(builder, poseStack, offset, 0F, sprite.getU0(), sprite.getV0(), 0xFF, light);

            // Faded see-through pass, visible through blocks.
            VertexConsumer seeThrough = bufferSource.getBuffer(RenderType.textSeeThrough(sprite.atlasLocation()));
            svcVertex(seeThrough, poseStack, offset, 10F, sprite.getU0(), sprite.getV1(), fadeAlpha, light);
            svcVertex(seeThrough, poseStack, offset + 10F, 10F, sprite.getU1(), sprite.getV1(), fadeAlpha, light);
            svcVertex(seeThrough, poseStack, offset + 10F, 0F, sprite.getU1(), sprite.getV0(), fadeAlpha, light);
            svcVertex(seeThrough, poseStack, offset, 0F, sprite.getU0(), sprite.getV0(), fadeAlpha, light);
        }

        // This pop must pair with pushPose, so the event's pose stack is returned unchanged for
        // the rest of the nametag rendering.
        poseStack.popPose();
    }

    private static void svcVertex(VertexConsumer builder, PoseStack poseStack, float x, float y, float u, float v, int alpha, int light) {
        PoseStack.Pose entry = poseStack.last();
        // The color is white, so the texture is untouched and only the alpha varies.
        builder.addVertex(entry.pose(), x, y, 0F).setColor(0xFF, 0xFF, 0xFF, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0F, 0F, -1F);
    }

    /**
     * Draws a Plasmo Voice icon texture as a centered 10x10 quad above the nametag, billboarded
     * with the camera yaw and pitch, using the full texture (UVs 0..1). Alpha is 40 when sneaking;
     * otherwise the quad is drawn opaque plus a faded see-through pass.
     */
    private static void renderPlasmoIcon(ResourceLocation icon, AbstractClientPlayer player, PlayerMorphNametagRenderEvent event) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getBufferSource();
        int light = event.getPackedLight();

        poseStack.pushPose();
        poseStack.translate(0.0D, player.getBbHeight() + 0.5D, 0.0D);
        poseStack.translate(0.0D, 0.3D, 0.0D); // Move above the name tag.
        // Billboarding here uses camera yaw and pitch instead of the orientation quaternion used
        // for SVC.
        poseStack.mulPose(Axis.YP.rotationDegrees(-camera.getYRot()));
        poseStack.mulPose(Axis.XP.rotationDegrees(camera.getXRot()));
        // Both X and Y are negated here, unlike the SVC path.
        poseStack.scale(-0.025F, -0.025F, 0.025F);
        // The 10-unit quad then spans -5..5 around the anchor.
        poseStack.translate(-5.0D, -1.0D, 0.0D); // Center the quad horizontally.

        if (player.isDiscrete()) {
            // 0x28 is alpha 40, both for sneaking and for the see-through pass.
            plasmoVertices(bufferSource, poseStack, 0x28, light, icon, false);
        } else {
            plasmoVertices(bufferSource, poseStack, 0xFF, light, icon, false);
            plasmoVertices(bufferSource, poseStack, 0x28, light, icon, true);
        }

        poseStack.popPose();
    }

    private static void plasmoVertices(MultiBufferSource bufferSource, PoseStack poseStack, int alpha, int light, ResourceLocation icon, boolean seeThrough) {
        // The render type is bound to the icon's own texture, which is why the UVs cover the full
        // 0..1 range.
        RenderType renderType = seeThrough ? RenderType.textSeeThrough(icon) : RenderType.text(icon);
        VertexConsumer builder = bufferSource.getBuffer(renderType);
        // Same vertex order as the SVC quad: y=10 is the bottom after the flip and takes v=1.
        plasmoVertex(builder, poseStack, 0.0F, 10.0F, 0.0F, 1.0F, alpha, light);
        plasmoVertex(builder, poseStack, 10.0F, 10.0F, 1.0F, 1.0F, alpha, light);
        plasmoVertex(builder, poseStack, 10.0F, 0.0F, 1.0F, 0.0F, alpha, light);
        plasmoVertex(builder, poseStack, 0.0F, 0.0F, 0.0F, 0.0F, alpha, light);
    }

    private static void plasmoVertex(VertexConsumer builder, PoseStack poseStack, float x, float y, float u, float v, int alpha, int light) {
        PoseStack.Pose entry = poseStack.last();
        builder.addVertex(entry.pose(), x, y, 0F).setColor(0xFF, 0xFF, 0xFF, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0F, 0F, -1F);
    }
}
