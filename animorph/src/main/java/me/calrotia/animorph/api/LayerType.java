/*
 * Layer kinds with lookup by name, case-insensitive and null when unmatched, or by ordinal.
 */
package me.calrotia.animorph.api;

public enum LayerType {
    MODEL, TEXTURE;

    public static LayerType getByName(String name) {
        for (LayerType layerType: LayerType.values()) {
            if (layerType.name().equalsIgnoreCase(name)) {
                return layerType;
            }
        }
        return null;
    }

    public static LayerType getByOrdinal(int ordinal) {
        // An ordinal outside 0–1 throws ArrayIndexOutOfBoundsException.
        return LayerType.values()[ordinal];
    }
}
