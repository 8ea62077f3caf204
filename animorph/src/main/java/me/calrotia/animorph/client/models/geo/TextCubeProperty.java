/*
 * Describes a text-bearing cube: its size, origin, text content, foreground and background colors,
 * background toggle, alignment and padding. The Gson deserializer reads only the text styling, so
 * size and origin start at zero. They are set later through the Builder, which can copy an
 * existing property and override individual fields before build.
 */
package me.calrotia.animorph.client.models.geo;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.util.Locale;

import me.calrotia.animorph.client.constants.TextCubeAlignType;
import me.calrotia.animorph.client.utils.GeckoUtils;

import net.minecraft.world.phys.Vec3;

public record TextCubeProperty(Vec3 size, Vec3 origin, TextPlaceholderCube text, int color,
                               int backgroundColor, boolean background, TextCubeAlignType alignment, int padding) {
    /**
     * Size and origin default to zero vectors for properties that are built from JSON before any
     * geometry is known.
     */
    public TextCubeProperty(TextPlaceholderCube content, int color, int backgroundColor, boolean background, TextCubeAlignType alignment, int padding) {
        this(new Vec3(0, 0, 0), new Vec3(0, 0, 0), content, color, backgroundColor, background, alignment, padding);
    }

    /**
     * Only the text placeholder is copied. The vectors and primitives are reused as they are.
     */
    public TextCubeProperty copy() {
        return new TextCubeProperty(size, origin, text.copy(), color, backgroundColor, background, alignment, padding);
    }

    /**
     * The keys content, color, background, background_enabled, padding and alignment must all be
     * present. Gson's get returns null for a missing key, and calling getAsString on that null
     * fails.
     */
    public static JsonDeserializer<TextCubeProperty> deserializer() {
        return (jsonElement, type, jsonDeserializationContext) -> {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String content = jsonObject.get("content").getAsString();

            String hexColor = jsonObject.get("color").getAsString();
            String hexBackgroundColor = jsonObject.get("background").getAsString();

            boolean background = jsonObject.get("background_enabled").getAsBoolean();

            int color = GeckoUtils.parseColor(hexColor);
            int backgroundColor = GeckoUtils.parseColor(hexBackgroundColor);

            TextCubeAlignType alignment;
            try {
                // The value is upper-cased with Locale.ROOT so that a case like "center" matches
                // the enum name regardless of the system locale. An unrecognised name falls back
                // to CENTER.
                alignment = TextCubeAlignType.valueOf(jsonObject.get("alignment").getAsString().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignore) {
                alignment = TextCubeAlignType.CENTER;
            }

            int padding = jsonObject.get("padding").getAsInt();

            TextPlaceholderCube placeholderCube;
            // Content beginning with "%" or "{" is passed as both arguments of the two-argument
            // constructor. Other content uses the single-argument form.
            if(content.startsWith("%") || content.startsWith("{")) {
                placeholderCube = new TextPlaceholderCube(content, content);
            } else {
                placeholderCube = new TextPlaceholderCube(content);
            }

            return new TextCubeProperty(placeholderCube, color, backgroundColor, background, alignment, padding);
        };
    }

    /**
     * Fields left unset build as null, zero or false, so callers should set or copy every value
     * they rely on.
     */
    public static class Builder {
        private Vec3 size;
        private Vec3 origin;
        private TextPlaceholderCube content;
        private int color;
        private int backgroundColor;
        private boolean background;
        private TextCubeAlignType alignment;
        private int padding;

        public Builder size(Vec3 size) {
            this.size = size;
            return this;
        }

        public Builder origin(Vec3 origin) {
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
         * Unlike the record's copy(), this shares the same TextPlaceholderCube instance with the
         * source property.
         */
        public Builder copy(TextCubeProperty textCubeProperty){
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
            return new TextCubeProperty(size, origin, content, color, backgroundColor, background, alignment, padding );
        }
    }
}
