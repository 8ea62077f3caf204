/*
 * Gson deserializer that builds a ModelHitbox from two marker bones, "hitbox" and "eye_height", in
 * the first "minecraft:geometry" entry. getBone finds a bone by name and hands back its first
 * cube, whose "origin" and "size" arrays become vectors scaled from pixels to blocks. If either
 * bone is missing, a warning is logged and null is returned in place of a hitbox.
 */
package me.calrotia.animorph.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.utils.JsonUtils;

public class ModelHitboxAdapter implements JsonDeserializer<ModelHitbox> {
    @Override
    public ModelHitbox deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonArray minecraftGeometryArray = json.getAsJsonObject().getAsJsonArray("minecraft:geometry");
        JsonObject minecraftGeometry = minecraftGeometryArray.get(0).getAsJsonObject();
        JsonArray bonesArray = minecraftGeometry.getAsJsonArray("bones");
        // getBone returns the bone's first cube rather than the bone, so these hold cube objects.
        JsonObject hitboxBone = getBone("hitbox", bonesArray);
        JsonObject eyeHeightBone = getBone("eye_height", bonesArray);

        if (hitboxBone == null || eyeHeightBone == null) {
            AnimorphCommon.LOGGER.warn("hitbox or eye height bone not exist");
            return null;
        }
        ModelHitbox.Vector3 hitboxPos = getPositionOfCube(hitboxBone);
        ModelHitbox.Vector2 hitboxSize = getSizeOfCube(hitboxBone);
        ModelHitbox.Vector3 eyeSize = getPositionOfCube(eyeHeightBone);

        // Model values are in pixels; 0.0625 (1/16) converts them to blocks
        hitboxPos = new ModelHitbox.Vector3(-(hitboxPos.x() + hitboxSize.x()) * 0.0625, hitboxPos.y() * 0.0625, hitboxPos.z() * 0.0625);

        // Only the y of the eye_height cube's origin is used, so an origin y of 24 pixels gives an
        // eye height of 1.5 blocks.
        return new ModelHitbox(hitboxPos, hitboxSize.multiply(0.0625), (float) (eyeSize.y() * 0.0625));
    }

    private JsonObject getBone(String boneName, JsonArray bonesArray) {
        for (JsonElement jsonElement: bonesArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Each bone checked must carry a string "name"; when names repeat, the first match
            // wins.
            if (boneName.equals(jsonObject.get("name").getAsString())) {
                return getCube(jsonObject);
            }
        }
        return null;
    }

    private JsonObject getCube(JsonObject bone) {
        if (bone == null) {
            return null;
        }

        JsonArray cubes = bone.getAsJsonArray("cubes");
        return cubes.get(0).getAsJsonObject();
    }

    private ModelHitbox.Vector3 getPositionOfCube(JsonObject cube) {
        if (cube == null) {
            return null;
        }

        double[] origin = JsonUtils.jsonArrayToDoubleArray(cube.getAsJsonArray("origin"));
        return new ModelHitbox.Vector3(origin[0], origin[1], origin[2]);
    }

    private ModelHitbox.Vector2 getSizeOfCube(JsonObject cube) {
        if (cube == null) {
            return null;
        }

        double[] origin = JsonUtils.jsonArrayToDoubleArray(cube.getAsJsonArray("size"));
        // Only the first two size values are kept; the z component is dropped.
        return new ModelHitbox.Vector2(origin[0], origin[1]);
    }
}
