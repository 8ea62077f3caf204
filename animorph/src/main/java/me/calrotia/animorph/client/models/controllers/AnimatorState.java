package me.calrotia.animorph.client.models.controllers;

import java.util.Map;

/**
 * The "default" key in blendsCurve is the blend time used by getBlendTime.
 */
public record AnimatorState(String id, Map<String, AnimationCondition> animations, Map<String, TransitionCondition> transitions, Map<String, Float> blendsCurve) {
    /**
     * Check if this state has a unique blend transition.
     * @return true if this state has a unique blend transition.
     */
    public boolean hasUniqueBlend() {
        // False when blendsCurve is null or has no "default" entry.
        return this.blendsCurve != null && this.blendsCurve.containsKey("default");
    }

    /**
     * Get the blend time if exist.
     * @return the default blend time, or 0 if not found.
     */
    public float getBlendTime() {
        // blendsCurve must be non-null here, unlike in hasUniqueBlend.
        return blendsCurve.getOrDefault("default", 0F);
    }
}
