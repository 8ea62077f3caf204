/*
 * Draws the player's held items at the hand-item bones of the first-person arm model, but only
 * when the morph enables custom arms with custom item rendering. renderForBone runs once per bone
 * and, on the bones named right_hand_item and left_hand_item, picks the stack held on that side.
 * renderItem moves the pose to that bone and hands the stack to the vanilla held-item renderer in
 * a third-person hand context.
 */
package me.calrotia.animorph.client.renderer.layers.arms;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.calrotia.animorph.client.interfaces.IPlayerArm;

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

public class ArmHeldItemRenderLayer extends GeoRenderLayer<IPlayerArm> {

    /**
     * Vanilla renderer that does the actual item drawing.
     */
    private final ItemInHandRenderer playerHeldItemRenderer;

    public ArmHeldItemRenderLayer(GeoRenderer<IPlayerArm> geoRenderer, ItemInHandRenderer playerHeldItemRenderer) {
        super(geoRenderer);
        this.playerHeldItemRenderer = playerHeldItemRenderer;
    }

    @Override
    public void renderForBone(PoseStack poseStack, IPlayerArm animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Without a model property the layer does nothing, not even the base-class call at the
        // end.
        if (animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() == null)
            return;

        // Both the custom-arms show flag and its customRenderItems flag must be true.
        if (!animatable.animorph$getModel().getData().getPlayerMorphInfo().getFirstPersonProperty().customArms().show() ||
                !animatable.animorph$getModel().getData().getPlayerMorphInfo().getFirstPersonProperty().customArms().customRenderItems())
            return;

        // The right-side bone shows what is physically in the right hand: the main-hand item for a
        // right-handed player, the offhand item for a left-handed one.
        if (bone.getName().equals("right_hand_item")) {
            AbstractClientPlayer player = animatable.animorph$getPlayer();
            boolean isMainRight = player.getMainArm() == HumanoidArm.RIGHT;
            ItemStack itemStack = isMainRight ? player.getMainHandItem() : player.getOffhandItem();
            if (!itemStack.isEmpty()) {
                renderItem(bone, player, itemStack, poseStack, bufferSource, packedLight, false);
            }
        }

        // Mirror of the right side: a right-handed player's offhand item, otherwise the main-hand
        // item, drawn with the left-hand flag set.
        if (bone.getName().equals("left_hand_item")) {
            AbstractClientPlayer player = animatable.animorph$getPlayer();
            boolean isMainRight = player.getMainArm() == HumanoidArm.RIGHT;
            ItemStack itemStack = isMainRight ? player.getOffhandItem() : player.getMainHandItem();
            if (!itemStack.isEmpty()) {
                renderItem(bone, player, itemStack, poseStack, bufferSource, packedLight, true);
            }
        }

        // Reached for every bone once the settings checks pass, including bones that hold no item.
        super.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
    }

    /**
     * Draws one stack at a hand bone inside its own pose push and pop.
     */
    private void renderItem(GeoBone geoBone, AbstractClientPlayer player, ItemStack itemStack, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, boolean isLeft) {
        poseStack.pushPose();

        // Applies the bone's transform and then moves to its pivot, so the item is anchored at the
        // bone's pivot point.
        RenderUtil.prepMatrixForBone(poseStack, geoBone);
        RenderUtil.translateToPivotPoint(poseStack, geoBone);

        playerHeldItemRenderer.renderItem(
                player,
                itemStack,
                isLeft ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND :
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                isLeft,
                poseStack,
                bufferSource,
                packedLight
        );
        // Restores the pose so this bone's transform doesn't leak into bones drawn afterwards.
        poseStack.popPose();
    }
}
