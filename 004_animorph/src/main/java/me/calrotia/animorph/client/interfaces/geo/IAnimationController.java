package me.calrotia.animorph.client.interfaces.geo;

import java.util.function.Function;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.EasingType;

/**
 * Interface for animation controllers that manage the playback of animations on geometric models.
 * <p>
 * IAnimationController provides methods to control animation state, timing, and transitions.
 * It extends the functionality of the base AnimationController with additional features
 * specific to the geometric animation system.
 *
 * @param <T> The type of GeoAnimatable this controller can animate
 */
public interface IAnimationController<T extends GeoAnimatable> {

    /**
     * Gets the current override easing type function.
     * <p>
     * This function determines how transitions between animations are smoothed,
     * based on the current geometric model instance.
     *
     * @return A function that returns the easing type to use for transitions
     */
    Function<T, EasingType> animorph$getOverrideEasingTypeFunction();

    /**
     * Sets whether the animation controller is just starting a new animation.
     * <p>
     * This flag is used to handle special cases during animation transitions
     * and initialization.
     *
     * @param isJustStarting Whether the controller is just starting an animation
     */
    void animorph$setIsJustStarting(boolean isJustStarting);

    /**
     * Checks if the animation controller is just starting a new animation.
     *
     * @return true if the controller is just starting an animation, false otherwise
     */
    boolean animorph$isJustStarting();

    /**
     * Gets the starting tick time for the current animation.
     * <p>
     * This value represents the starting point for interpolation between animation states.
     *
     * @return The starting tick time
     */
    double animorph$getStartTick();

    /**
     * Sets the tick time that the next animation should start at.
     * <p>
     * This is used during animation transitions to continue interpolation from the
     * current state rather than starting a new interpolation.
     *
     * @param startTick The tick time to start the next animation at
     */
    void animorph$setAnimationStartTick(double startTick);

    /**
     * Gets the current tick time for the active animation.
     *
     * @return The current animation tick time
     */
    double animorph$getCurrentAnimationTick();

    /**
     * Checks if the current animation is performing a smooth transition from one state to another.
     * <p>
     * This indicates whether the animation system is interpolating between different states.
     *
     * @return true if an animation transition is in progress, false otherwise
     */
    boolean animorph$isSaturating();

    /**
     * Resets the animation transition saturation state.
     * <p>
     * This is used to force the animation controller to reset its transition tracking.
     */
    void animorph$resetSaturation();

    /**
     * Gets the length in ticks of the animation transition.
     * <p>
     * This determines how long it takes to transition between different animations.
     *
     * @return The transition length in ticks
     */
    double animorph$getTransitionLength();
}
