package me.calrotia.animorph.client.interfaces.geo;

/**
 * Interface for animation objects in the geometric animation system.
 * <p>
 * IAnimation provides methods for managing animation properties, specifically
 * loop behavior. It allows setting and retrieving loop start points for animations.
 */
public interface IAnimation {

    /**
     * Sets the time that the animation should loop back to when completed.
     * <p>
     * This method allows customizing the loop point of animations, enabling
     * sections of an animation to be repeated rather than starting from the beginning.
     *
     * @param loopStart The animation time point to loop back to
     */
    void animorph$setLoopStart(double loopStart);

    /**
     * Gets the animation time that the animation will loop back to.
     *
     * @return The loop start time
     */
    double animorph$getLoopStart();

    /**
     * Checks if this animation has a custom loop start point defined.
     *
     * @return true if a custom loop start is set, false otherwise
     */
    boolean animorph$hasLoopStart();
}
