// Stand-in for GeckoLib's software.bernie.geckolib.loading.json.raw.Cube.
package software.bernie.geckolib.loading.json.raw;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cube as read from JSON, in model pixels. The texture mapping is either box UV ({@code boxUv},
 * the top-left corner) or per face ({@code faceUv}, by face name); the other one is null.
 * Record-style accessors, but a non-final class: the project casts it to an interface its mixin
 * adds, which javac refuses for a (final) record.
 */
public class Cube {
    private final Double inflate;
    private final Boolean mirror;
    private final double[] origin;
    private final double[] pivot;
    private final double[] rotation;
    private final double[] size;
    private final double[] boxUv;
    private final Map<String, FaceUv> faceUv;

    public Cube(Double inflate, Boolean mirror, double[] origin, double[] pivot, double[] rotation, double[] size,
                double[] boxUv, Map<String, FaceUv> faceUv) {
        this.inflate = inflate;
        this.mirror = mirror;
        this.origin = origin;
        this.pivot = pivot;
        this.rotation = rotation;
        this.size = size;
        this.boxUv = boxUv;
        this.faceUv = faceUv;
    }

    public Double inflate() {
        return this.inflate;
    }

    public Boolean mirror() {
        return this.mirror;
    }

    public double[] origin() {
        return this.origin;
    }

    public double[] pivot() {
        return this.pivot;
    }

    public double[] rotation() {
        return this.rotation;
    }

    public double[] size() {
        return this.size;
    }

    public double[] boxUv() {
        return this.boxUv;
    }

    public Map<String, FaceUv> faceUv() {
        return this.faceUv;
    }

    public static JsonDeserializer<Cube> deserializer() {
        return (json, type, context) -> {
            JsonObject obj = json.getAsJsonObject();
            double[] boxUv = null;
            Map<String, FaceUv> faceUv = null;
            JsonElement uv = obj.get("uv");

            if (uv != null && uv.isJsonArray()) {
                boxUv = readArray(uv.getAsJsonArray());
            } else if (uv != null && uv.isJsonObject()) {
                faceUv = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> face : uv.getAsJsonObject().entrySet()) {
                    JsonObject faceObj = face.getValue().getAsJsonObject();
                    faceUv.put(face.getKey(), new FaceUv(readVector(faceObj, "uv"), readVector(faceObj, "uv_size")));
                }
            }
            return new Cube(
                    obj.has("inflate") ? obj.get("inflate").getAsDouble() : null,
                    obj.has("mirror") ? obj.get("mirror").getAsBoolean() : null,
                    readVector(obj, "origin"),
                    readVector(obj, "pivot"),
                    readVector(obj, "rotation"),
                    readVector(obj, "size"),
                    boxUv,
                    faceUv);
        };
    }

    /** The numbers of the named array, or zeros when the key is absent. */
    static double[] readVector(JsonObject obj, String key) {
        return obj.has(key) ? readArray(obj.getAsJsonArray(key)) : new double[3];
    }

    private static double[] readArray(JsonArray array) {
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = array.get(i).getAsDouble();
        return values;
    }

    public record FaceUv(double[] uv, double[] uvSize) {}
}
