/*
 * Draws text labels attached to model bones by walking the bone tree and fitting each text cube's
 * string inside its box. renderTextRecursive pushes a pose for each bone and applies the bone
 * transform. It then draws that bone's text cubes through renderText and recurses into the
 * children, so they inherit the parent's matrix. renderText scales and aligns the string, and when
 * a background is enabled it draws that first through renderBackground.
 */
package me.calrotia.animorph.client.utils;

import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.geo.TextCubeProperty;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.util.RenderUtil;

public class TextUtils {

    public static void renderTextRecursive(class_4587 poseStack, IPlayerData playerData, GeoBone bone, class_4597 bufferSource, int packedLight, class_327 font) {
        // A hidden bone returns before pushing, which also skips the text on all of its
        // descendants.
        if (bone.isHidden()) return;

        poseStack.method_22903();
        applyBoneTransforms(poseStack, bone);

        // Render text for this bone
        Map<String, Set<GeoCubeAccess>> textCubes = ((PlayerMorphModel) playerData.animorph$getModel()).getData().getPlayerMorphInfo().getTextCubes();
        // Text cubes are looked up by bone name in the morph info, so the model held by playerData
        // must be a PlayerMorphModel for the cast to succeed.
        if (textCubes.containsKey(bone.getName())) {
            Set<GeoCubeAccess> textCubesForBone = textCubes.get(bone.getName());

            for (GeoCubeAccess textCube : textCubesForBone) {
                // Each cube gets its own push and pop, so its pivot rotation and centering do not
                // carry over to the next cube or to child bones.
                poseStack.method_22903();
                renderText(poseStack, textCube.animorph$toGeoCube(), textCube.animorph$getTextCubeProperty(), bufferSource, packedLight, font);
                poseStack.method_22909();
            }
        }

        // Recursively render children with their own transforms
        for (GeoBone child : bone.getChildBones()) {
            renderTextRecursive(poseStack, playerData, child, bufferSource, packedLight, font);
        }

        poseStack.method_22909();
    }

    /**
     * The order matters: the bone is moved into place, rotated and scaled about its pivot, and
     * only then is the pivot offset undone.
     */
    private static void applyBoneTransforms(class_4587 poseStack, GeoBone bone) {
        RenderUtil.translateMatrixToBone(poseStack, bone);
        RenderUtil.translateToPivotPoint(poseStack, bone);
        RenderUtil.rotateMatrixAroundBone(poseStack, bone);
        RenderUtil.scaleMatrixForBone(poseStack, bone);
        RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
    }

    private static void renderText(class_4587 poseStack, GeoCube cube, TextCubeProperty textCubeProperty, class_4597 vertexConsumerProvider, int packedLight, class_327 textRenderer) {
        // Match GeckoLib's box rendering transforms exactly
        RenderUtil.translateToPivotPoint(poseStack, cube);
        RenderUtil.rotateMatrixAroundCube(poseStack, cube);
        RenderUtil.translateAwayFromPivotPoint(poseStack, cube);

        class_243 size = textCubeProperty.size();
        class_243 origin = textCubeProperty.origin();
        float sizeX = (float) size.field_1352, sizeY = (float) size.field_1351, sizeZ = (float) size.field_1350;
        
        // Position at GeoCube center
        poseStack.method_22904(origin.field_1352 + sizeX / 2.0, origin.field_1351 + sizeY / 2.0, origin.field_1350 + sizeZ / 2.0);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180));

        String text = textCubeProperty.text().content();
        float textWidth = textRenderer.method_1727(text);
        // The text height is taken as a fixed 9 units, both for fitting and for vertical
        // centering.
        float textHeight = 9;

        // Calculate scale to fit text with padding
        float paddingPixels = (textCubeProperty.padding() / 100.0f) * Math.min(sizeX, sizeY);
        float availableWidth = sizeX - (paddingPixels * 2);
        float availableHeight = sizeY - (paddingPixels * 2);

        float scaleX = availableWidth / textWidth;
        float scaleY = availableHeight / textHeight;
        // The smaller ratio keeps the text inside both bounds. A 40-unit-wide string in 8 by 2
        // gives 0.2 against about 0.22, so 0.2 is used. An empty string makes scaleX infinite,
        // which leaves scaleY.
        float scale = Math.min(scaleX, scaleY);

        // Apply scale with negative Y to flip text right-side up
        poseStack.method_22905(scale, -scale, scale);

        // Calculate offsets for alignment
        float offsetX;
        // Offsets are in scaled text units. With the numbers above, LEFT gives -(8 / 0.2) / 2 =
        // -20, the left edge of the padded area. RIGHT gives 20 - 40 = -20, because the text
        // already fills the width.
        switch (textCubeProperty.alignment()) {
            case LEFT -> offsetX = -(availableWidth / scale) / 2;
            case RIGHT -> offsetX = (availableWidth / scale) / 2 - textWidth;
            default -> offsetX = -textWidth / 2;
        }
        float offsetY = -textHeight / 2;

        Matrix4f matrix4f = poseStack.method_23760().method_23761();

        // The background covers the whole cube face, padding included, converted into scaled units
        // and centered on the same origin as the text.
        if (textCubeProperty.background()) {
            float bgWidth = sizeX / scale;
            float bgHeight = sizeY / scale;
            float bgOffsetX = -bgWidth / 2;
            float bgOffsetY = -bgHeight / 2;

            renderBackground(poseStack, bgWidth, bgHeight, bgOffsetX, bgOffsetY, textCubeProperty.backgroundColor(), vertexConsumerProvider);
        }

        // Render text
        textRenderer.method_27521(text, offsetX, offsetY, textCubeProperty.color(), false, matrix4f, vertexConsumerProvider, class_327.class_6415.field_33993, 0, packedLight);
    }

    private static void renderBackground(class_4587 poseStack, float bgWidth, float bgHeight, float bgOffsetX, float bgOffsetY,
                                         int backgroundColor, class_4597 vertexConsumerProvider) {
        // The colour is unpacked as ARGB with alpha in the top byte, and a fully transparent
        // colour returns without drawing.
        int a = (backgroundColor >> 24) & 0xFF;
        int r = (backgroundColor >> 16) & 0xFF;
        int g = (backgroundColor >> 8) & 0xFF;
        int b = backgroundColor & 0xFF;

        if (a == 0) return;

        Matrix4f matrix4f = poseStack.method_23760().method_23761();

        // Background quad drawn slightly behind the text
        class_4588 vc = vertexConsumerProvider.getBuffer(class_1921.method_51784());

        float x1 = bgOffsetX;
        float y1 = bgOffsetY;
        float x2 = bgOffsetX + bgWidth;
        float y2 = bgOffsetY + bgHeight;
        float z = -0.01F;

        // The four corners are emitted in order around the rectangle as one quad, each with the
        // same colour.
        vc.method_22918(matrix4f, x1, y1, z).method_1336(r, g, b, a);
        vc.method_22918(matrix4f, x1, y2, z).method_1336(r, g, b, a);
        vc.method_22918(matrix4f, x2, y2, z).method_1336(r, g, b, a);
        vc.method_22918(matrix4f, x2, y1, z).method_1336(r, g, b, a);
    }

}
