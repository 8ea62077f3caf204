/*
 * Draws the player's held items at two named bones of the morph model. For "right_hand_item" it
 * picks the main-hand stack when the main arm is right, otherwise the offhand stack;
 * "left_hand_item" is the mirror of this. Each stack is drawn by the vanilla held-item renderer
 * inside the bone's transformed space, using the matching third-person display context.
 */
package me.calrotia.animorph.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

public class MorphHeldItemRenderLayer extends GeoRenderLayer<IPlayerMorph> {

    /**
     * Vanilla renderer that draws the item stack; it is supplied by the caller.
     */
    private final ItemInHandRenderer playerHeldItemRenderer;

    public MorphHeldItemRenderLayer(GeoRenderer<IPlayerMorph> entityRendererIn, ItemInHandRenderer playerHeldItemRenderer) {
        super(entityRendererIn);
        this.playerHeldItemRenderer = playerHeldItemRenderer;
    }

    @Override
    public void renderForBone(PoseStack poseStack, IPlayerMorph animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Called once per bone; any bone other than these two names draws nothing.
        if (bone.getName().equals("right_hand_item")) {
            final AbstractClientPlayer player = animatable.animorph$getPlayer();

            final boolean isRightMainArm = player.getMainArm() == HumanoidArm.RIGHT;

            // Example: a left-handed player's main-hand item goes to the left_hand_item bone, and
            // the offhand item goes here.
            final ItemStack heldStack = isRightMainArm ? player.getMainHandItem() : player.getOffhandItem();

            renderItem(bone, player, heldStack, poseStack, bufferSource, packedLight, false);
        }
        if (bone.getName().equals("left_hand_item")) {
            final AbstractClientPlayer player = animatable.animorph$getPlayer();

            final boolean isRightMainArm = player.getMainArm() == HumanoidArm.RIGHT;

            final ItemStack itemStack = isRightMainArm ? player.getOffhandItem() : player.getMainHandItem();

            renderItem(bone, player, itemStack, poseStack, bufferSource, packedLight, true);
        }
    }

    private void renderItem(GeoBone geoBone, AbstractClientPlayer player, ItemStack itemStack, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, boolean leftHanded) {
        // Push and pop keep this bone's transforms from leaking into later bones that render with
        // the same stack.
        poseStack.pushPose();

        // The stack first takes the bone's full transform, then moves to its pivot, so the item's
        // origin sits at the bone's pivot point.
        RenderUtil.prepMatrixForBone(poseStack, geoBone);
        RenderUtil.translateToPivotPoint(poseStack, geoBone);

        // leftHanded picks both the display context and the mirroring flag, so the two always
        // agree.
        this.playerHeldItemRenderer.renderItem(player, itemStack, leftHanded ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, leftHanded, poseStack, bufferSource, packedLight);

        poseStack.popPose();
    }
}
