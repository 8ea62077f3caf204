// Stand-in for GeckoLib's software.bernie.geckolib.loading.json.raw.Bone.
package software.bernie.geckolib.loading.json.raw;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

/**
 * A bone as read from JSON. Pivot and rotation default to zero; the boxed flags are null when
 * absent.
 */
public record Bone(String name, String parent, double[] pivot, double[] rotation, Boolean mirror, Double inflate,
                   Boolean neverRender, Boolean reset, Cube[] cubes) {
    /**
     * GeckoLib's Bone record also holds locators, poly meshes, texture meshes and a bind-pose
     * rotation, all of which this stub lacks.
     */
    public static JsonDeserializer<Bone> deserializer() {
        return (json, type, context) -> {
            JsonObject obj = json.getAsJsonObject();
            return new Bone(
                    obj.get("name").getAsString(),
                    obj.has("parent") ? obj.get("parent").getAsString() : null,
                    Cube.readVector(obj, "pivot"),
                    Cube.readVector(obj, "rotation"),
                    obj.has("mirror") ? obj.get("mirror").getAsBoolean() : null,
                    obj.has("inflate") ? obj.get("inflate").getAsDouble() : null,
                    obj.has("never_render") ? obj.get("never_render").getAsBoolean() : null,
                    obj.has("reset") ? obj.get("reset").getAsBoolean() : null,
                    obj.has("cubes") ? context.deserialize(obj.get("cubes"), Cube[].class) : new Cube[0]);
        };
    }
}
