/*
 * Reads the "animation" block of a texture .mcmeta JSON into Minecraft's AnimationMetadataSection.
 * fromMcmeta checks that the block exists and hands it to a Gson instance with this class
 * registered as the deserializer. deserialize reads each field with a default and range check, and
 * readFrame turns each "frames" entry into an AnimationFrame. Out-of-range values raise
 * JsonParseException.
 */
package me.calrotia.animorph.client.models.textures;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

import net.minecraft.client.resources.metadata.animation.AnimationFrame;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;

import org.jetbrains.annotations.Nullable;

public class AnimationMetadataGsonAdapter implements JsonDeserializer<AnimationMetadataSection> {

    @Override
    public AnimationMetadataSection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        // frametime defaults to 1 tick when absent and must be at least 1.
        int frameTime = getInt(jsonObject, "frametime", 1);
        if (frameTime < 1) {
            throw new JsonParseException("Invalid default frame time: " + frameTime);
        }

        ImmutableList.Builder<AnimationFrame> builder = ImmutableList.builder();

        if (jsonObject.has("frames")) {
            JsonElement framesElement = jsonObject.get("frames");
            if (!framesElement.isJsonArray()) {
                throw new JsonParseException("Invalid animation->frames: expected array, was " + framesElement);
            }

            JsonArray framesArray = framesElement.getAsJsonArray();
            for (int i = 0; i < framesArray.size(); i++) {
                // readFrame returns null for entries that are neither a primitive nor an object,
                // such as nested arrays or JSON null. Those entries are dropped, so the list can
                // be shorter than the array.
                AnimationFrame frame = readFrame(i, framesArray.get(i));
                if (frame != null) {
                    builder.add(frame);
                }
            }
        }

        // -1 marks "not given" and is passed through unchanged, so an explicit -1 is also
        // accepted. 0 and other negatives are rejected below.
        int width = getInt(jsonObject, "width", -1);
        int height = getInt(jsonObject, "height", -1);

        if (width != -1 && width < 1) {
            throw new JsonParseException("Invalid width: " + width);
        }
        if (height != -1 && height < 1) {
            throw new JsonParseException("Invalid height: " + height);
        }

        boolean interpolate = getBoolean(jsonObject, "interpolate", false);

        return new AnimationMetadataSection(builder.build(), width, height, frameTime, interpolate);
    }

    @Nullable
    private AnimationFrame readFrame(int index, JsonElement json) {
        // A bare number is a frame index with no per-frame time. A non-numeric primitive makes
        // getAsInt throw.
        if (json.isJsonPrimitive()) {
            return new AnimationFrame(json.getAsInt());
        } else if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            // A missing time stays -1 and is passed to AnimationFrame as such. An explicit 0 or a
            // negative other than -1 is rejected.
            int time = getInt(obj, "time", -1);

            if (time != -1 && time < 1) {
                throw new JsonParseException("Invalid frame time at frames[" + index + "]: " + time);
            }

            if (!obj.has("index")) {
                throw new JsonParseException("Missing frame index at frames[" + index + "]");
            }

            int frameIndex = obj.get("index").getAsInt();
            if (frameIndex < 0) {
                throw new JsonParseException("Invalid frame index at frames[" + index + "]: " + frameIndex);
            }

            return new AnimationFrame(frameIndex, time);
        }
        return null;
    }

    /**
     * Returns null for null or blank input, a non-object root, or no "animation" key. Malformed
     * JSON still throws from parseString.
     */
    @Nullable
    public static AnimationMetadataSection fromMcmeta(String mcmetaJson) {
        if (mcmetaJson == null || mcmetaJson.isBlank()) {
            return null;
        }

        JsonElement parsed = JsonParser.parseString(mcmetaJson);
        if (!parsed.isJsonObject()) {
            return null;
        }

        JsonObject root = parsed.getAsJsonObject();

        if (!root.has("animation")) {
            return null;
        }

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(AnimationMetadataSection.class, new AnimationMetadataGsonAdapter())
                .create();

        return gson.fromJson(root.get("animation"), AnimationMetadataSection.class);
    }

    /**
     * A present key is read strictly: a non-numeric or null value throws rather than falling back
     * to the default.
     */
    private static int getInt(JsonObject obj, String key, int defaultValue) {
        return obj.has(key) ? obj.get(key).getAsInt() : defaultValue;
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean defaultValue) {
        return obj.has(key) ? obj.get(key).getAsBoolean() : defaultValue;
    }
}
