// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Walks the first-person hand pass (each hand, then the batch end); the arms and items themselves draw nothing. */
public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource,
                                     LocalPlayer player, int packedLight) {
        for (InteractionHand hand : InteractionHand.values()) {
            // Swing and equip progress are fixed at zero and the pitch is not interpolated by
            // partialTick in this stub, unlike Minecraft, which animates both hands.
            renderArmWithItem(player, partialTick, player.getXRot(), hand, 0.0F, player.getItemInHand(hand), 0.0F,
                poseStack, bufferSource, packedLight);
        }
        bufferSource.endBatch();
    }

    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                   float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                   MultiBufferSource bufferSource, int packedLight) {
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = mainHand ? player.getMainArm() : player.getMainArm().getOpposite();
        // Only the empty-main-hand case is walked here; held items and maps, which Minecraft draws
        // from this method, are skipped.
        if (stack.isEmpty() && mainHand && !player.isInvisible()) {
            renderPlayerArm(poseStack, bufferSource, packedLight, equipProgress, swingProgress, arm);
        }
    }

    private void renderPlayerArm(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float equipProgress,
                                 float swingProgress, HumanoidArm arm) {
        // The bare arm is drawn by the local player's renderer; nothing is drawn here.
        AbstractClientPlayer player = this.minecraft.player;
        EntityRenderer<? super AbstractClientPlayer> renderer = this.entityRenderDispatcher.getRenderer(player);
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    private void renderMapHand(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, HumanoidArm arm) {
    }
}
