// Stand-in for GeckoLib's software.bernie.geckolib.loading.json.raw.MinecraftGeometry.
package software.bernie.geckolib.loading.json.raw;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

/**
 * GeckoLib's record also has a cape component, which this stub lacks.
 */
public record MinecraftGeometry(Bone[] bones, ModelProperties modelProperties) {
    public static JsonDeserializer<MinecraftGeometry> deserializer() {
        return (json, type, context) -> {
            JsonObject obj = json.getAsJsonObject();
            Bone[] bones = obj.has("bones") ? context.deserialize(obj.get("bones"), Bone[].class) : new Bone[0];
            ModelProperties properties = obj.has("description") ? context.deserialize(obj.get("description"), ModelProperties.class) : null;
            return new MinecraftGeometry(bones, properties);
        };
    }
}
