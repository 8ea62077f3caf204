/*
 * Immutable record describing an animation controller and its per-animation tuning. The shorter
 * constructors each delegate to the canonical one, filling the omitted trailing components with
 * defaults: transition time 0, an empty immutable transitions map, override false,
 * linkedController null and variantRerollTicks -1.
 */
package me.calrotia.animorph.common.models;

import java.util.Map;

public record AnimationControllerData(
        String id,
        boolean isId,
        String content,
        int transitionTime,
        Map<String, AnimationTuning> animationTransitions,
        boolean override,
        String linkedController,
        int variantRerollTicks
) {
    public AnimationControllerData(String id, boolean isId, String content) {
        // Map.of() is immutable, so a controller built with this default cannot have transitions
        // added to its map later.
        this(id, isId, content, 0, java.util.Map.of(), false, null, -1);
    }

    public AnimationControllerData(String id, boolean isId, String content, int transitionTime) {
        this(id, isId, content, transitionTime, Map.of(), false, null, -1);
    }

    public AnimationControllerData(String id, boolean isId, String content, int transitionTime,
                                   Map<String, AnimationTuning> animationTransitions) {
        this(id, isId, content, transitionTime, animationTransitions, false, null, -1);
    }

    public AnimationControllerData(String id, boolean isId, String content, int transitionTime,
                                   Map<String, AnimationTuning> animationTransitions, boolean override) {
        this(id, isId, content, transitionTime, animationTransitions, override, null, -1);
    }

    public AnimationControllerData(String id, boolean isId, String content, int transitionTime,
                                   Map<String, AnimationTuning> animationTransitions, boolean override,
                                   String linkedController) {
        // Only variantRerollTicks is defaulted here, to -1, the same value every shorter
        // constructor uses.
        this(id, isId, content, transitionTime, animationTransitions, override, linkedController, -1);
    }
}
