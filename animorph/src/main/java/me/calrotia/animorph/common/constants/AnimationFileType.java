/*
 * Classifies animation files by filename suffix. getByFileName tries each constant's suffix
 * predicate in declaration order and returns the first match.
 */
package me.calrotia.animorph.common.constants;

import java.util.function.Function;

public enum AnimationFileType {

    /**
     * Order matters: a name ending in .animation.json also ends in .json, so GECKOLIB must be
     * tested before EMOTECRAFT_BINARY.
     */
    GECKOLIB(s -> s.endsWith(".animation.json")), EMOTECRAFT_FORMAT(s -> s.endsWith(".emotecraft")), EMOTECRAFT_BINARY(s -> s.endsWith(".json"));

    Function<String, Boolean> consumer;
    AnimationFileType(Function<String, Boolean> consumer) {
        this.consumer = consumer;
    }

    public boolean isValid(String fileName) {
        return consumer.apply(fileName);
    }

    public boolean isEmoteCraft() {
        return this == EMOTECRAFT_FORMAT || this == EMOTECRAFT_BINARY;
    }

    public static AnimationFileType getByFileName(String fileName) {
        for (AnimationFileType animationFileType : values()) {
            if (animationFileType.isValid(fileName)) {
                return animationFileType;
            }
        }
        // Callers get null for names matching no suffix.
        return null;
    }

}
