package me.calrotia.animorph.common.models;

import java.util.Objects;

/**
 * Per-animation tuning for an {@link AnimationControllerData animation controller}.
 *
 * @param transitionTime ticks to smoothly blend animations on transition.
 *                       {@value #NO_TRANSITION} disables the transition for that animation.
 * @param override       whether this animation stacks on top of the active emote;
 *                       {@code null} means not set.
 * @param mode           how the controller picks among multiple animations resolved from this entry's
 *                       name - see {@link VariantMode}. {@code null} becomes {@link VariantMode#RANDOM}.
 */
public record AnimationTuning(
        int transitionTime,
        Boolean override,
        VariantMode mode
) {
    /**
     * Sentinel for {@code transitionTime} meaning "no smooth transition for this animation".
     */
    public static final int NO_TRANSITION = -1;

    /**
     * Replaces a null mode with RANDOM, so mode() never returns null, whichever constructor is
     * used.
     */
    public AnimationTuning {
        if (mode == null) {
            mode = VariantMode.RANDOM;
        }
    }

    /**
     * The mode is hashed by name, so the hash is the same in every JVM (server and client compare
     * model content hashes).
     */
    @Override
    public int hashCode() {
        return Objects.hash(transitionTime, override, mode.name());
    }

    /**
     * override is kept as given, including null for "not set".
     */
    public AnimationTuning(int transitionTime, Boolean override) {
        this(transitionTime, override, VariantMode.RANDOM);
    }

    /**
     * Leaves override unset (null) and mode RANDOM.
     */
    public AnimationTuning(int transitionTime) {
        this(transitionTime, null);
    }
}
