/*
 * Describes a text cube: its size, origin, text holder, text and background colours, background
 * flag, alignment and padding. A Gson deserializer builds one from JSON, always with zero size and
 * origin, and decides from the content's first character whether the text is a placeholder. The
 * Builder assembles a property field by field or starts from an existing one.
 */
package me.calrotia.animorph.client.models.geo;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import me.calrotia.animorph.client.constants.TextCubeAlignType;
import me.calrotia.animorph.client.utils.GeckoUtils;

import net.minecraft.class_243;

public record TextCubeProperty(class_243 size, class_243 origin, TextPlaceholderCube text, int color, int backgroundColor, boolean background, TextCubeAlignType alignment, int padding) {
    public TextCubeProperty(TextPlaceholderCube content, int color, int backgroundColor, boolean background, TextCubeAlignType alignment, int padding) {
        // Both size and origin become a class_243 of (0, 0, 0).
        this(new class_243(0, 0, 0), new class_243(0, 0, 0), content, color, backgroundColor, background, alignment, padding);
    }

    /**
     * The text is copied because TextPlaceholderCube is mutable through setContent. The size and
     * origin objects are shared.
     */
    public TextCubeProperty copy() {
        return new TextCubeProperty(size, origin, text.copy(), color, backgroundColor, background, alignment, padding);
    }

    /**
     * The keys content, color, background, background_enabled and padding must all exist.
     * JsonObject.get returns null for a missing key, so the following call throws. A missing
     * alignment key throws too, since only IllegalArgumentException is caught.
     */
    public static JsonDeserializer<TextCubeProperty> deserializer() {
        return (jsonElement, type, jsonDeserializationContext) -> {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String content = jsonObject.get("content").getAsString();

            // The "background" key holds the background colour. The on/off flag lives under
            // "background_enabled".
            String hexColor = jsonObject.get("color").getAsString();
            String hexBackgroundColor = jsonObject.get("background").getAsString();

            boolean background = jsonObject.get("background_enabled").getAsBoolean();

            int color = GeckoUtils.parseColor(hexColor);
            int backgroundColor = GeckoUtils.parseColor(hexBackgroundColor);

            TextCubeAlignType alignment;

            try {
                // Names are upper-cased first, so "center" matches CENTER. Any unknown name falls
                // back to CENTER.
                alignment = TextCubeAlignType.valueOf(jsonObject.get("alignment").getAsString().toUpperCase());
            } catch (IllegalArgumentException exception) {
                alignment = TextCubeAlignType.CENTER;
            }

            int padding = jsonObject.get("padding").getAsInt();

            TextPlaceholderCube placeholderCube;

            // Plain text such as "Hello" sets only the placeholder, so hasPlaceholder() is false
            // and content() returns "Hello". Text starting with % or { stores the raw string as
            // both placeholder and content, so hasPlaceholder() is true.
            if (!content.startsWith("%") && !content.startsWith("{")) {
                placeholderCube = new TextPlaceholderCube(content);
            } else {
                placeholderCube = new TextPlaceholderCube(content, content);
            }

            return new TextCubeProperty(placeholderCube, color, backgroundColor, background, alignment, padding);
        };
    }

    /**
     * Any field left unset keeps its Java default (null, 0 or false), and build() passes it
     * through unchecked. A built property with null text makes copy() throw.
     */
    public static class Builder {
        private class_243 size;
        private class_243 origin;
        private TextPlaceholderCube content;
        private int color;
        private int backgroundColor;
        private boolean background;
        private TextCubeAlignType alignment;
        private int padding;

        public Builder() {}

        public Builder size(class_243 size) {
            this.size = size;
            return this;
        }

        public Builder origin(class_243 origin) {
            this.origin = origin;
            return this;
        }

        public Builder content(TextPlaceholderCube content) {
            this.content = content;
            return this;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder background(boolean background) {
            this.background = background;
            return this;
        }

        public Builder alignment(TextCubeAlignType alignment) {
            this.alignment = alignment;
            return this;
        }

        public Builder padding(int padding) {
            this.padding = padding;
            return this;
        }

        /**
         * The text object is shared, not copied, so setContent on one property's text also changes
         * the other's.
         */
        public Builder copy(TextCubeProperty textCubeProperty) {
            this.size = textCubeProperty.size();
            this.origin = textCubeProperty.origin();
            this.content = textCubeProperty.text();
            this.color = textCubeProperty.color();
            this.backgroundColor = textCubeProperty.backgroundColor();
            this.background = textCubeProperty.background();
            this.alignment = textCubeProperty.alignment();
            this.padding = textCubeProperty.padding();

            return this;
        }

        public TextCubeProperty build() {
            return new TextCubeProperty(size, origin, content, color, backgroundColor, background, alignment, padding);
        }
    }
}
