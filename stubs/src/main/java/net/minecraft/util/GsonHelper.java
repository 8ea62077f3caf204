// Stand-in for Minecraft's net.minecraft.util.GsonHelper.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {

    public static JsonObject getAsJsonObject(JsonObject object, String member) {
        JsonElement element = require(object, member);
        if (!element.isJsonObject()) {
            throw new JsonSyntaxException("Expected " + member + " to be a JsonObject, was " + element);
        }
        return element.getAsJsonObject();
    }

    public static double getAsDouble(JsonObject object, String member) {
        JsonElement element = require(object, member);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonSyntaxException("Expected " + member + " to be a Double, was " + element);
        }
        return element.getAsDouble();
    }

    private static JsonElement require(JsonObject object, String member) {
        if (!object.has(member)) {
            // The message names JsonObject even when a double is asked for; Minecraft names the
            // expected type.
            throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonObject");
        }
        return object.get(member);
    }
}
