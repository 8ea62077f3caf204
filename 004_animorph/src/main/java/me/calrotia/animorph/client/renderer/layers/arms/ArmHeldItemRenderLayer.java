/*
 * Draws held items at the first-person arm's item bones. When the renderer reaches right_hand_item
 * or left_hand_item, this layer uses the player's main-arm setting to choose that side's stack. It
 * then moves the pose to the bone and passes the stack to the item renderer given to the
 * constructor. Nothing is drawn unless the morph has a model property whose custom arms are shown
 * and set to render items.
 */
package me.calrotia.animorph.client.renderer.layers.arms;

import me.calrotia.animorph.client.interfaces.IPlayerArm;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_811;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

public class ArmHeldItemRenderLayer extends GeoRenderLayer<IPlayerArm> {

    private final class_759 playerHeldItemRenderer;

    public ArmHeldItemRenderLayer(GeoRenderer<IPlayerArm> renderer, class_759 playerHeldItemRenderer) {
        super(renderer);
        this.playerHeldItemRenderer = playerHeldItemRenderer;
    }

    @Override
    public void renderForBone(class_4587 poseStack, IPlayerArm animatable, GeoBone bone, class_1921 renderType,
                              class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        if (animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty() == null) return;

        if (!animatable.animorph$getModel().getData().getPlayerMorphInfo()
                .getFirstPersonProperty().customArms().show() ||
                !animatable.animorph$getModel().getData().getPlayerMorphInfo()
                        .getFirstPersonProperty().customArms().customRenderItems())
            return;

        if (bone.getName().equals("right_hand_item")) {
            class_742 player = animatable.animorph$getPlayer();

            // Example: with main arm field_6183, the right bone gets the method_6047 stack and the
            // left bone gets the method_6079 stack. With the other main arm, the two swap.
            boolean rightHanded = player.method_6068() == class_1306.field_6183;
            class_1799 rightHandStack = rightHanded ? player.method_6047() : player.method_6079();

            if (!rightHandStack.method_7960()) {
                renderItem(bone, player, rightHandStack, poseStack, bufferSource, packedLight, false);
            }
        }

        if (bone.getName().equals("left_hand_item")) {
            class_742 player = animatable.animorph$getPlayer();

            boolean rightHanded = player.method_6068() == class_1306.field_6183;
            class_1799 leftHandStack = rightHanded ? player.method_6079() : player.method_6047();

            if (!leftHandStack.method_7960()) {
                renderItem(bone, player, leftHandStack, poseStack, bufferSource, packedLight, true);
            }
        }

        // Reached for every bone, including those that just drew an item. The early returns above
        // skip it.
        super.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
    }

    private void renderItem(GeoBone geoBone, class_742 player, class_1799 itemStack, class_4587 poseStack, class_4597 bufferSource,
                            int packedLight, boolean leftHanded) {
        // The push here and the pop below keep this bone's translation from leaking into later
        // bones drawn with the same pose stack.
        poseStack.method_22903();

        RenderUtil.prepMatrixForBone(poseStack, geoBone);
        RenderUtil.translateToPivotPoint(poseStack, geoBone);

        // leftHanded chooses both the display context (field_4323 or field_4320) and the side
        // argument.
        this.playerHeldItemRenderer.method_3233(player, itemStack, leftHanded ? class_811.field_4323 : class_811.field_4320,
                leftHanded, poseStack, bufferSource, packedLight);

        poseStack.method_22909();
    }
}
