/*
 * Bundles an animation's id, playback properties, raw content and file format into one immutable
 * value.
 */
package me.calrotia.animorph.common.models;

import me.calrotia.animorph.common.constants.AnimationFileType;

public record AnimationData(String animationId, AnimationProperty animationProperty, String animationContent, AnimationFileType animationFileType) {

    /**
     * Leaving out the file type makes it GECKOLIB.
     */
    public AnimationData(String animationId, AnimationProperty animationProperty, String animationContent) {
        this(animationId, animationProperty, animationContent, AnimationFileType.GECKOLIB);
    }
}
