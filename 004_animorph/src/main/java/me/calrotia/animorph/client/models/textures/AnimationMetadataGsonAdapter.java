/*
 * Deserializes a JSON animation section into a class_1079 with Gson, checking each field as it
 * goes. fromMcmeta parses the whole metadata text and returns null when there is no "animation"
 * key. Otherwise it hands that section to a Gson instance with this adapter registered.
 * deserialize reads frametime (default 1), the optional frames array through readFrame, width and
 * height (default -1), and interpolate (default false). Any out-of-range value throws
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

import net.minecraft.class_1079;
import net.minecraft.class_1080;

import org.jetbrains.annotations.Nullable;

public class AnimationMetadataGsonAdapter implements JsonDeserializer<class_1079>
{
    public AnimationMetadataGsonAdapter()
    {
    }

    @Override
    public class_1079 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        int frameTime = getInt(jsonObject, "frametime", 1);
        // A missing frametime becomes 1. An explicit 0 or a negative value is rejected.
        if (frameTime < 1)
        {
            throw new JsonParseException("Invalid default frame time: " + frameTime);
        }

        ImmutableList.Builder<class_1080> builder = ImmutableList.builder();
        // When "frames" is absent, the frame list stays empty.
        if (jsonObject.has("frames"))
        {
            JsonElement framesElement = jsonObject.get("frames");
            if (framesElement.isJsonArray())
            {
                JsonArray framesArray = framesElement.getAsJsonArray();

                for(int index = 0; index < framesArray.size(); ++index)
                {
                    JsonElement frameElement = framesArray.get(index);
                    class_1080 frame = this.readFrame(index, frameElement);
                    // readFrame returns null for arrays and JSON nulls, so those entries are
                    // skipped. For example, frames [0, [1], 2] yields two frames.
                    if (frame != null)
                    {
                        builder.add(frame);
                    }
                }
            }
            else
            {
                throw new JsonParseException("Invalid animation->frames: expected array, was " + framesElement);
            }
        }

        int width = getInt(jsonObject, "width", -1);
        int height = getInt(jsonObject, "height", -1);
        // -1 marks a missing width or height, so an explicit -1 is also accepted. A width of 0
        // throws.
        if (width != -1 && width < 1)
        {
            throw new JsonParseException("Invalid width: " + width);
        }

        if (height != -1 && height < 1)
        {
            throw new JsonParseException("Invalid height: " + height);
        }

        boolean interpolate = getBoolean(jsonObject, "interpolate", false);
        return new class_1079(builder.build(), width, height, frameTime, interpolate);
    }

    @Nullable
    private class_1080 readFrame(int index, JsonElement json)
    {
        if (json.isJsonPrimitive())
        {
            // A bare number such as 3 becomes a class_1080 with that index and no per-frame time.
            // A non-numeric string throws from getAsInt.
            return new class_1080(json.getAsInt());
        }
        else if (json.isJsonObject())
        {
            JsonObject jsonObject = json.getAsJsonObject();
            // Here -1 also means no time was given, and it is passed on as is. An explicit 0 is
            // rejected.
            int time = getInt(jsonObject, "time", -1);
            if (time != -1 && time < 1)
            {
                throw new JsonParseException("Invalid frame time at frames[" + index + "]: " + time);
            }

            int frameIndex;
            if (jsonObject.has("index"))
            {
                // The object form needs "index". An index below 0 throws.
                frameIndex = jsonObject.get("index").getAsInt();
                if (frameIndex < 0)
                {
                    throw new JsonParseException("Invalid frame index at frames[" + index + "]: " + frameIndex);
                }
                return new class_1080(frameIndex, time);
            }
            else
            {
                throw new JsonParseException("Missing frame index at frames[" + index + "]");
            }
        }
        else
        {
            return null;
        }
    }

    @Nullable
    public static class_1079 fromMcmeta(String mcmetaJson)
    {
        // Throws if the text is not valid JSON or its root is not an object.
        JsonObject jsonObject = JsonParser.parseString(mcmetaJson).getAsJsonObject();
        if (!jsonObject.has("animation"))
        {
            return null;
        }

        // A new Gson is built on each call, so this adapter is used for the nested class_1079
        // value.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(class_1079.class, new AnimationMetadataGsonAdapter())
                .create();

        return gson.fromJson(jsonObject.get("animation"), class_1079.class);
    }

    private static int getInt(JsonObject obj, String key, int defaultValue)
    {
        // A present key with a non-numeric value throws from getAsInt instead of falling back to
        // the default.
        return obj.has(key) ? obj.get(key).getAsInt() : defaultValue;
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean defaultValue)
    {
        return obj.has(key) ? obj.get(key).getAsBoolean() : defaultValue;
    }
}
