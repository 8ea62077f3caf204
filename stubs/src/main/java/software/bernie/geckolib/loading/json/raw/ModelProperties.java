// Stand-in for GeckoLib's software.bernie.geckolib.loading.json.raw.ModelProperties.
package software.bernie.geckolib.loading.json.raw;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

/**
 * A geometry's "description": its identifier and texture size (null when absent).
 */
public record ModelProperties(String identifier, Double textureWidth, Double textureHeight) {
    /**
     * Reads only identifier and texture size, where GeckoLib's record also holds visible bounds
     * and other description keys.
     */
    public static JsonDeserializer<ModelProperties> deserializer() {
        return (json, type, context) -> {
            JsonObject obj = json.getAsJsonObject();
            return new ModelProperties(
                    obj.has("identifier") ? obj.get("identifier").getAsString() : null,
                    obj.has("texture_width") ? obj.get("texture_width").getAsDouble() : null,
                    obj.has("texture_height") ? obj.get("texture_height").getAsDouble() : null);
        };
    }
}
