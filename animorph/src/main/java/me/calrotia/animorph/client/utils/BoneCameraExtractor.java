/*
 * Turns an animated bone named camera into offset and rotation updates for AnimatedCameraManager.
 * processAndApplyCameraBone filters bones by name and scales the bone position by 1/16. It passes
 * the rotation through unchanged and applies the offset before the rotation.
 */
package me.calrotia.animorph.client.utils;

import me.calrotia.animorph.client.managers.AnimatedCameraManager;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

public class BoneCameraExtractor {
    public static final String CAMERA_BONE_NAME = "camera";
    private static final float GECKOLIB_TO_MC_SCALE = 1.0F / 16.0F;

    public static boolean isCameraBone(String boneName) {
        // The match is exact and case-sensitive, so a bone named Camera is not treated as the
        // camera bone.
        return boneName.equals(CAMERA_BONE_NAME);
    }

    public static Vector3f extractOffset(GeoBone bone) {
        // A bone position of 8 becomes 0.5 after scaling.
        float x = bone.getPosX() * GECKOLIB_TO_MC_SCALE;
        float y = bone.getPosY() * GECKOLIB_TO_MC_SCALE;
        float z = bone.getPosZ() * GECKOLIB_TO_MC_SCALE;
        return new Vector3f(x, y, z);
    }

    public static Vector3f extractRotation(GeoBone bone) {
        float rotX = bone.getRotX();
        float rotY = bone.getRotY();
        float rotZ = bone.getRotZ();
        return new Vector3f(rotX, rotY, rotZ);
    }

    public static boolean processAndApplyCameraBone(GeoBone bone, float partialTick) {
        String boneName = bone.getName();

        if (!isCameraBone(boneName)) {
            // Non-camera bones return false without touching the camera manager.
            return false;
        }

        Vector3f offset = extractOffset(bone);
        Vector3f rotation = extractRotation(bone);

        AnimatedCameraManager.applyCameraOffset(offset, partialTick);
        AnimatedCameraManager.applyCameraRotation(rotation, partialTick);
        
        return true;
    }

    public static Vector3f pixelsToBlocks(Vector3f pixels) {
        return new Vector3f(pixels.x * GECKOLIB_TO_MC_SCALE, pixels.y * GECKOLIB_TO_MC_SCALE, pixels.z * GECKOLIB_TO_MC_SCALE);
    }

    /**
     * This is the inverse of pixelsToBlocks: dividing by 1/16 multiplies by 16, so 0.5 maps back
     * to 8.
     */
    public static Vector3f blocksToPixels(Vector3f blocks) {
        return new Vector3f(blocks.x / GECKOLIB_TO_MC_SCALE, blocks.y / GECKOLIB_TO_MC_SCALE, blocks.z / GECKOLIB_TO_MC_SCALE);
    }
}
