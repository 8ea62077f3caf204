// Stand-in for GeckoLib's software.bernie.geckolib.loading.json.raw.Model.
package software.bernie.geckolib.loading.json.raw;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

/**
 * A Bedrock geometry file as read from JSON: its format version and its geometries.
 */
public record Model(String formatVersion, MinecraftGeometry[] minecraftGeometry) {
    public static JsonDeserializer<Model> deserializer() {
        return (json, type, context) -> {
            JsonObject obj = json.getAsJsonObject();
            String formatVersion = obj.has("format_version") ? obj.get("format_version").getAsString() : null;
            MinecraftGeometry[] geometries = obj.has("minecraft:geometry")
                    ? context.deserialize(obj.get("minecraft:geometry"), MinecraftGeometry[].class)
                    : new MinecraftGeometry[0];
            return new Model(formatVersion, geometries);
        };
    }
}
