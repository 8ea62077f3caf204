package me.calrotia.animorph.api;

import java.util.Map;

import me.calrotia.animorph.common.models.AnimationTuning;

/**
 * An animation controller of an {@link AnimorphModelDefinition}: a registered controller id
 * (isId) or the content of an animator-controller file.
 */
public record AnimorphControllerDefinition(String id, boolean isId, String content, int transitionTime,
                                           Map<String, AnimationTuning> animationTuning, boolean override,
                                           String linkedController, int variantRerollTicks) {
}
