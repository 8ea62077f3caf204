package me.calrotia.animorph.client.managers;

import org.joml.Vector3f;

/**
 * Manager for handling animated camera effects in the Animorph system.
 * <p>
 * AnimatedCameraManager controls camera offsets and rotations that can be animated
 * through the animation system. It provides methods to apply, update, and reset
 * camera transformations, allowing animations to influence the player's view.
 * <p>
 * The manager supports both offset (position) and rotation adjustments, with
 * smooth interpolation between states.
 */
public class AnimatedCameraManager {
    /** Current camera offset values */
    private static final Vector3f currentOffset = new Vector3f();

    /** Current camera rotation values */
    private static final Vector3f currentRotation = new Vector3f();

    /** Target camera offset values to interpolate towards */
    private static final Vector3f targetOffset = new Vector3f();

    /** Target camera rotation values to interpolate towards */
    private static final Vector3f targetRotation = new Vector3f();

    /** Interpolation speed factor (0.0 to 1.0) */
    private static float lerpFactor = 0.1f;

    /**
     * Applies a camera offset to the player's view.
     * <p>
     * Sets a new target offset that the camera will interpolate towards.
     *
     * @param offset The new camera offset as a Vector3f
     * @param partialTick The partial ticks for interpolation
     */
    public static void applyCameraOffset(Vector3f offset, float partialTick) {
        // Moves the shared current offset only one lerp step toward the target per call. With
        // lerpFactor 0.1, current 0 and target 10, calls give 1, then 1.9, then 2.71, so it must
        // be called every frame to converge.
        targetOffset.set(offset);
        currentOffset.lerp(targetOffset, lerpFactor);
    }

    /**
     * Applies a camera rotation to the player's view.
     * <p>
     * Sets a new target rotation that the camera will interpolate towards.
     *
     * @param rotation The new camera rotation as a Vector3f
     * @param partialTick The partial ticks for interpolation
     */
    public static void applyCameraRotation(Vector3f rotation, float partialTick) {
        // Same single-step approach as the offset. Rotation and offset share one lerpFactor.
        targetRotation.set(rotation);
        currentRotation.lerp(targetRotation, lerpFactor);
    }

    /**
     * Gets the current camera offset values.
     *
     * @return A copy of the current camera offset as a Vector3f
     */
    public static Vector3f getCurrentCameraOffset() {
        // Returns a copy so callers cannot mutate the static state shared by all users of this
        // class.
        return new Vector3f(currentOffset);
    }

    /**
     * Gets the current camera rotation values.
     *
     * @return A copy of the current camera rotation as a Vector3f
     */
    public static Vector3f getCurrentCameraRotation() {
        return new Vector3f(currentRotation);
    }

    /**
     * Sets the interpolation speed factor for camera transformations.
     * <p>
     * Lower values result in slower, smoother transitions, while higher values
     * make the camera follow target values more quickly.
     *
     * @param factor The interpolation speed factor (0.0 to 1.0)
     */
    public static void setLerpFactor(float factor) {
        // Clamps into [0, 1]. For example, 1.5 becomes 1, which snaps straight to the target on
        // the next apply, and -0.2 becomes 0, which freezes the camera at its current values.
        lerpFactor = Math.max(0.0f, Math.min(1.0f, factor));
    }

    /**
     * Resets all camera transformations to default values.
     * <p>
     * Sets all current and target values to zero.
     */
    public static void reset() {
        currentOffset.set(0, 0, 0);
        currentRotation.set(0, 0, 0);
        targetOffset.set(0, 0, 0);
        targetRotation.set(0, 0, 0);
    }

    /**
     * Checks if the camera has any active transformations.
     *
     * @return true if the camera has non-zero offset or rotation, false otherwise
     */
    public static boolean hasActiveTransformations() {
        // Lerp only approaches its target and never lands exactly on zero, so squared lengths at
        // or below 0.001 (a length of about 0.0316) count as inactive.
        return currentOffset.lengthSquared() > 0.001f || currentRotation.lengthSquared() > 0.001f;
    }
}
