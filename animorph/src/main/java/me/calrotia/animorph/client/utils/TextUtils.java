/*
 * Draws text labels on the cubes of a GeckoLib bone tree. Text cubes are grouped by bone name, and
 * the tree is walked depth-first, pushing each bone's transforms onto the pose stack so children
 * inherit their parents' placement. For each text cube, the cube's own rotation is applied, and
 * the text is scaled to fit the cube's padded face, aligned, and drawn, optionally over a solid
 * quad. Every push is matched by a pop, so the caller's pose stack comes back unchanged.
 */
package me.calrotia.animorph.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.geo.TextCubeProperty;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.util.RenderUtil;

public class TextUtils {
    public static void renderTextRecursive(
            PoseStack matrices, IPlayerData playerData, GeoBone bone, MultiBufferSource buffers, int light,
            Font textRenderer) {
        // Cubes are matched to bones only through this name key. The cast throws if the model is
        // not a PlayerMorphModel.
        Map<String, Set<GeoCubeAccess>> textCubes =
                ((PlayerMorphModel) playerData.animorph$getModel()).getData().getPlayerMorphInfo().getTextCubes();

        // Skips the whole tree walk when no cube carries text.
        if (textCubes.isEmpty()) {
            return;
        }

        renderBoneRecursive(matrices, bone, textCubes, buffers, light, textRenderer);
    }

    /**
     * Unlike the overload above, this has no empty check, so an empty map still walks every bone
     * without drawing anything.
     */
    public static void renderTextRecursive(
            PoseStack matrices, GeoBone bone, Map<String, Set<GeoCubeAccess>> textCubes, MultiBufferSource buffers,
            int light, Font textRenderer) {
        renderBoneRecursive(matrices, bone, textCubes, buffers, light, textRenderer);
    }

    private static void renderBoneRecursive(
            PoseStack matrices, GeoBone bone, Map<String, Set<GeoCubeAccess>> textCubes, MultiBufferSource buffers,
            int light, Font textRenderer) {
        // Returning here also hides the whole subtree, since the children are never visited.
        if (bone.isHidden()) {
            return;
        }

        // The pop comes only after the children, so children build on this bone's pose while
        // siblings start again from the parent's pose.
        matrices.pushPose();
        applyBoneTransforms(matrices, bone);

        Set<GeoCubeAccess> cubes = textCubes.get(bone.getName());
        if (cubes != null) {
            for (GeoCubeAccess cube : cubes) {
                // A separate push per cube keeps one cube's rotation and scale from leaking into
                // the next cube or into child bones.
                matrices.pushPose();
                renderText(matrices, cube.animorph$toGeoCube(), cube.animorph$getTextCubeProperty(), buffers, light,
                        textRenderer);
                matrices.popPose();
            }
        }

        for (GeoBone child : bone.getChildBones()) {
            renderBoneRecursive(matrices, child, textCubes, buffers, light, textRenderer);
        }

        matrices.popPose();
    }

    /**
     * The order matters: move to the bone, then rotate and scale around its pivot, then move back.
     */
    private static void applyBoneTransforms(PoseStack matrices, GeoBone bone) {
        RenderUtil.translateMatrixToBone(matrices, bone);
        RenderUtil.translateToPivotPoint(matrices, bone);
        RenderUtil.rotateMatrixAroundBone(matrices, bone);
        RenderUtil.scaleMatrixForBone(matrices, bone);
        RenderUtil.translateAwayFromPivotPoint(matrices, bone);
    }

    private static void renderText(
            PoseStack matrices, GeoCube cube, TextCubeProperty textCubeProperty, MultiBufferSource buffers,
            int light, Font textRenderer) {
        RenderUtil.translateToPivotPoint(matrices, cube);
        RenderUtil.rotateMatrixAroundCube(matrices, cube);
        RenderUtil.translateAwayFromPivotPoint(matrices, cube);

        Vec3 size = textCubeProperty.size();
        Vec3 origin = textCubeProperty.origin();
        float width = (float) size.x;
        float height = (float) size.y;
        float depth = (float) size.z;

        // Move to the cube's center and turn the text to face outward
        matrices.translate(origin.x + width / 2.0, origin.y + height / 2.0, origin.z + depth / 2.0);
        matrices.mulPose(Axis.YP.rotationDegrees(180.0F));

        String text = textCubeProperty.text().content();
        float textWidth = textRenderer.width(text);
        // The height is fixed at 9 font units for both fitting and vertical centering.
        float textHeight = 9.0F;

        // Padding is a percentage of the cube's smaller side
        float paddingPixels = (textCubeProperty.padding() / 100.0F) * Math.min(width, height);
        float availableWidth = width - (paddingPixels * 2);
        float availableHeight = height - (paddingPixels * 2);
        // For example, a 10×4 cube with 10% padding gives 0.4 padding and a 9.2×3.2 area. Text 46
        // wide gives scaleX 0.2 and scaleY about 0.356, so it is width-limited at 0.2. Empty text
        // makes scaleX infinite, so scaleY wins.
        float scaleX = availableWidth / textWidth;
        float scaleY = availableHeight / textHeight;
        float scale = Math.min(scaleX, scaleY);

        // Negative Y flips the font's downward axis to match model space
        matrices.scale(scale, -scale, scale);

        // Offsets are in unscaled font units, so the available width is divided by scale. In the
        // example this gives 46, so LEFT is -23, the same as centered.
        float alignedX = switch (textCubeProperty.alignment()) {
            case LEFT -> -(availableWidth / scale) / 2.0F;
            case RIGHT -> (availableWidth / scale) / 2.0F - textWidth;
            default -> -textWidth / 2.0F;
        };

        float offsetX = alignedX;
        float offsetY = -textHeight / 2.0F;

        // The matrix is taken after scaling and is shared by the text and the background.
        Matrix4f matrix4f = matrices.last().pose();

        if (textCubeProperty.background()) {
            // The background spans the full face, padding included, converted to font units and
            // centered on the origin.
            float bgWidth = width / scale;
            float bgHeight = height / scale;

            renderBackground(
                    matrices, bgWidth, bgHeight, -bgWidth / 2.0F, -bgHeight / 2.0F, textCubeProperty.backgroundColor(),
                    buffers);
        }

        textRenderer.drawInBatch(
                text, offsetX, offsetY, textCubeProperty.color(), false, matrix4f, buffers, Font.DisplayMode.NORMAL, 0,
                light);
    }

    private static void renderBackground(
            PoseStack matrices, float bgWidth, float bgHeight, float bgOffsetX, float bgOffsetY, int backgroundColor,
            MultiBufferSource buffers) {
        // The colour is unpacked as ARGB, and a fully transparent colour draws nothing.
        int alpha = (backgroundColor >> 24) & 0xFF;
        int red = (backgroundColor >> 16) & 0xFF;
        int green = (backgroundColor >> 8) & 0xFF;
        int blue = backgroundColor & 0xFF;

        if (alpha == 0) {
            return;
        }

        Matrix4f matrix = matrices.last().pose();
        // The quad's four corners are emitted in order around the rectangle, using the GUI render
        // type.
        VertexConsumer buffer = buffers.getBuffer(RenderType.gui());

        float x1 = bgOffsetX;
        float y1 = bgOffsetY;
        float x2 = bgOffsetX + bgWidth;
        float y2 = bgOffsetY + bgHeight;
        // Slightly behind the text to avoid z-fighting
        float z = -0.01f;

        buffer.addVertex(matrix, x1, y1, z).setColor(red, green, blue, alpha)
                .addVertex(matrix, x1, y2, z).setColor(red, green, blue, alpha)
                .addVertex(matrix, x2, y2, z).setColor(red, green, blue, alpha)
                .addVertex(matrix, x2, y1, z).setColor(red, green, blue, alpha);
    }
}
