// Stand-in for GeckoLib's software.bernie.geckolib.util.RenderUtil.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/**
 * Pose-stack helpers for bones and cubes (model pixels are 1/16 of a block) and small conversions.
 */
public final class RenderUtil {
    private RenderUtil() {}

    public static void translateMatrixToBone(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
    }

    public static void rotateMatrixAroundBone(PoseStack poseStack, GeoBone bone) {
        if (bone.getRotZ() != 0)
            poseStack.mulPose(new Quaternionf().rotationZ(bone.getRotZ()));
        if (bone.getRotY() != 0)
            poseStack.mulPose(new Quaternionf().rotationY(bone.getRotY()));
        if (bone.getRotX() != 0)
            poseStack.mulPose(new Quaternionf().rotationX(bone.getRotX()));
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        Vec3 rotation = cube.rotation();
        poseStack.mulPose(new Quaternionf().rotationZ((float) rotation.z));
        poseStack.mulPose(new Quaternionf().rotationY((float) rotation.y));
        poseStack.mulPose(new Quaternionf().rotationX((float) rotation.x));
    }

    public static void scaleMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vec3 pivot = cube.pivot();
        poseStack.translate(pivot.x / 16f, pivot.y / 16f, pivot.z / 16f);
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vec3 pivot = cube.pivot();
        poseStack.translate(-pivot.x / 16f, -pivot.y / 16f, -pivot.z / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    /** Moves, rotates and scales the pose stack into the bone's space. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        translateMatrixToBone(poseStack, bone);
        translateToPivotPoint(poseStack, bone);
        rotateMatrixAroundBone(poseStack, bone);
        scaleMatrixForBone(poseStack, bone);
        translateAwayFromPivotPoint(poseStack, bone);
    }

    public static Vec3 arrayToVec(double[] array) {
        return new Vec3(array[0], array[1], array[2]);
    }

    /** The yaw, in degrees, of a body lying along the given bed direction. */
    public static float getDirectionAngle(Direction direction) {
        return switch (direction) {
            case SOUTH -> 90f;
            case NORTH -> 270f;
            case EAST -> 180f;
            default -> 0f;
        };
    }

    /** The current time in ticks (20 per second), with sub-tick precision. */
    public static double getCurrentTick() {
        // GeckoLib multiplies the GLFW timer's seconds by 20, while this stub divides
        // System.nanoTime by 50 ms; the rate matches but the starting point differs, so only
        // differences between two readings carry over.
        return System.nanoTime() / 50_000_000d;
    }

    public static float booleanToFloat(boolean input) {
        return input ? 1f : 0f;
    }
}
