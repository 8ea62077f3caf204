package me.calrotia.animorph.client.interfaces.geo;

/**
 * Interface for managing animation instances in the geometric animation system.
 * <p>
 * IAnimatableInstanceCache defines methods for instance lifecycle management.
 * It provides functionality to remove animation managers when they're no longer needed.
 */
public interface IAnimatableInstanceCache {

    /**
     * Removes the animation manager associated with a specific instance ID.
     * <p>
     * This method cleans up resources when an animation instance is no longer needed.
     *
     * @param instanceId The unique identifier of the instance
     */
    void animorph$removeManagerForId(long instanceId);
}
