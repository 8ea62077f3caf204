package me.calrotia.animorph.client.interfaces.geo;

/**
 * Interface for managing animation instances in the geometric animation system.
 * <p>
 * IAnimatableManager defines methods for instance lifecycle management.
 */
public interface IAnimatableManager {

    /**
     * Marks the first tick of this manager as finished.
     */
    void animorph$finishFirstTick();
}
