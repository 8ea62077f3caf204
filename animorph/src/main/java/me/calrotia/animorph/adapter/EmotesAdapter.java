/*
 * Gson deserializer that collects the names of a JSON document's animations, taking each key of
 * the top-level "animations" object whose value is itself an object.
 */
package me.calrotia.animorph.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class EmotesAdapter implements JsonDeserializer<Set<String>> {
    @Override
    public Set<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        Set<String> animations = new HashSet<>();

        // Gson gives null for an absent member, so a document without "animations" yields an empty
        // set instead of failing.
        JsonObject animationsObject = json.getAsJsonObject().getAsJsonObject("animations");
        if (animationsObject != null) {
            animationsObject.asMap().forEach((key, jsonElement) -> {
                if (jsonElement.isJsonObject()) {
                    animations.add(key);
                }
            });
        }

        return animations;
    }
}
