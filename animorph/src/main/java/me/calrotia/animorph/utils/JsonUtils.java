/*
 * Reads a JSON number array into doubles, element by element.
 */
package me.calrotia.animorph.utils;

import com.google.gson.JsonArray;

public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * A missing array reads as three zeros.
     */
    public static double[] jsonArrayToDoubleArray(JsonArray array) {
        // A present array keeps its own length, so an empty one yields an empty result.
        if (array == null) return new double[3];
        double[] output = new double[array.size()];
        for (int i = 0; i < array.size(); i++) output[i] = array.get(i).getAsDouble();
        return output;
    }
}
