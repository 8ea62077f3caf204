/*
 * Defines the two layer kinds, MODEL and TEXTURE, with lookups by case-insensitive name or by
 * ordinal.
 */
package me.calrotia.animorph.common.constants;

public enum LayerType {

    MODEL, TEXTURE;

    public static LayerType getByName(String name) {
        for (LayerType layerType : values()) {
            if (layerType.name().equalsIgnoreCase(name)) {
                return layerType;
            }
        }

        // An unmatched or null name returns null instead of throwing.
        return null;
    }

    /**
     * Any ordinal outside 0 to 1 throws ArrayIndexOutOfBoundsException.
     */
    public static LayerType getByOrdinal(int ordinal) {
        return values()[ordinal];
    }

}
