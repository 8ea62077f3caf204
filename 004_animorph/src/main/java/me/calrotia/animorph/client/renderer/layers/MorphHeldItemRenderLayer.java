/*
 * Draws the player's held items at two named bones of a morph's GeckoLib model. renderForBone acts
 * only on "right_hand_item" and "left_hand_item". It picks the main-hand or off-hand stack for
 * each by the player's main arm. renderItem then moves the pose stack to that bone's pivot and
 * passes the stack to the held-item renderer given at construction.
 */
package me.calrotia.animorph.client.renderer.layers;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

public class MorphHeldItemRenderLayer extends GeoRenderLayer<IPlayerMorph> {
    private final class_759 playerHeldItemRenderer;

    public MorphHeldItemRenderLayer(GeoRenderer<IPlayerMorph> geoRenderer, class_759 playerHeldItemRenderer) {
        super(geoRenderer);
        this.playerHeldItemRenderer = playerHeldItemRenderer;
    }

    @Override
    public void renderForBone(@NotNull class_4587 poseStack, IPlayerMorph animatable, @NotNull GeoBone bone, class_1921 renderType, @NotNull class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        // When the main arm is class_1306.field_6183, the right bone gets method_6047 and the left
        // bone gets method_6079; otherwise they swap. With a main arm other than field_6183, the
        // method_6047 stack therefore appears at left_hand_item.
        if (bone.getName().equals("right_hand_item")) {
            class_742 player = animatable.animorph$getPlayer();
            boolean rightHanded = player.method_6068() == class_1306.field_6183;
            class_1799 itemStack = rightHanded ? player.method_6047() : player.method_6079();
            renderItem(bone, player, itemStack, poseStack, bufferSource, packedLight, false);
        }
        if (bone.getName().equals("left_hand_item")) {
            class_742 player = animatable.animorph$getPlayer();
            boolean rightHanded = player.method_6068() == class_1306.field_6183;
            class_1799 itemStack = rightHanded ? player.method_6079() : player.method_6047();
            renderItem(bone, player, itemStack, poseStack, bufferSource, packedLight, true);
        }
    }

    /**
     * leftHanded chooses both the transform mode, field_4323 or field_4320, and the flag passed to
     * method_3233, so the two always agree.
     */
    private void renderItem(@NotNull GeoBone geoBone, class_742 player, class_1799 itemStack, @NotNull class_4587 poseStack, @NotNull class_4597 bufferSource, int packedLight, boolean leftHanded) {
        // The method_22903 here and method_22909 at the end bracket the bone transforms. Without
        // them, the moves would carry into later bones and layers.
        poseStack.method_22903();
        RenderUtil.prepMatrixForBone(poseStack, geoBone);
        // prepMatrixForBone applies the bone's transforms, and translateToPivotPoint then moves to
        // its pivot, so the item is anchored at the bone's pivot point.
        RenderUtil.translateToPivotPoint(poseStack, geoBone);

        playerHeldItemRenderer.method_3233(player, itemStack, leftHanded ? class_811.field_4323 : class_811.field_4320, leftHanded, poseStack, bufferSource, packedLight);
        poseStack.method_22909();
    }
}
