/*
 * Immutable emote entry that holds an id, properties, raw animation text and the file format of
 * that text.
 */
package me.calrotia.animorph.common.models;

import me.calrotia.animorph.api.IEmoteData;
import me.calrotia.animorph.common.constants.AnimationFileType;

public record EmoteData(String animationId, EmoteProperty emoteProperty, String animationContent, AnimationFileType animationFileType) implements IEmoteData {
    /**
     * Emotes built without a format are treated as GECKOLIB.
     */
    public EmoteData(String animationId, EmoteProperty emoteProperty, String animationContent) {
        this(animationId, emoteProperty, animationContent, AnimationFileType.GECKOLIB);
    }
    /**
     * Returns a copy with the content set to null, keeping the id, property and format.
     */
    public EmoteData withoutContent() {
        return new EmoteData(animationId, emoteProperty, null, animationFileType);
    }
}
