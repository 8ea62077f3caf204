/*
 * Accumulates layer names in insertion order in a growable list.
 */
package me.calrotia.animorph.client.models.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayersData {
    private final List<String> layers = new ArrayList<>();

    /**
     * Appends every given name in order and keeps duplicates.
     */
    public void addLayers(String... layers) {
        this.layers.addAll(Arrays.asList(layers));
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<String> getLayers() {
        return layers;
    }
}
