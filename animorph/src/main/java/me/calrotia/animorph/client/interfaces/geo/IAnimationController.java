package me.calrotia.animorph.client.interfaces.geo;

import java.util.function.Function;

import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.common.models.VariantMode;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.EasingType;

/**
 * Extra per-controller state exposed through animorph$-prefixed methods. Each setter pairs with
 * the getter of the same property, and tick values are doubles.
 */
public interface IAnimationController<T extends GeoAnimatable> {
    Function<T, EasingType> animorph$getOverrideEasingTypeFunction();
    void animorph$setIsJustStarting(boolean isJustStarting);
    boolean animorph$isJustStarting();
    double animorph$getStartTick();
    void animorph$setAnimationStartTick(double tick);
    double animorph$getCurrentAnimationTick();
    boolean animorph$isSaturating();
    void animorph$resetSaturation();
    double animorph$getTransitionLength();

    /**
     * This flag is a primitive, so it always holds a value. The current override below is
     * nullable, so it can also hold no value at all.
     */
    boolean animorph$isOverride();
    void animorph$setOverride(boolean override);

    /**
     * Returns the most recently-applied value of the override flag for this
     * controller instance.
     */
    @Nullable Boolean animorph$getCurrentOverride();
    void animorph$setCurrentOverride(@Nullable Boolean currentOverride);

    /**
     * Key identifying which AnimorphController to periodically re-roll a
     * variant on. Null when not linked to a controller.
     */
    @Nullable String animorph$getLinkedControllerId();
    void animorph$setLinkedControllerId(@Nullable String linkedControllerId);

    /**
     * Prepares the controller so the next tick resumes the current animation
     * with an instant transition.
     */
    void animorph$primeInstantResume();

    /**
     * Returns true when the player's controller state isn't effectively running
     * this controller's trigger.
     */
    boolean animorph$isDormant();

    /**
     * Editor-visible reroll cadence.
     */
    int animorph$getVariantRerollTicks();
    void animorph$setVariantRerollTicks(int variantRerollTicks);

    /**
     * Stores the most recently applied variant mode.
     */
    void animorph$setCurrentVariantMode(@Nullable VariantMode variantMode);

    CustomRawAnimation animorph$resolveVariant(String name);
}
