/*
 * Tracks per-layer emote states in a map keyed by layer id, plus one emoting flag that is stored
 * separately and not derived from the layers' own states.
 */
package me.calrotia.animorph.client.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import me.calrotia.animorph.api.LayerType;

public class LayersEmoteState {
    private final Map<String, LayerEmoteState> layers;

    private boolean emoting;

    public LayersEmoteState() {
        this.layers = new HashMap<>();
    }

    public Map<String, LayerEmoteState> getLayers() {
        return layers;
    }

    public LayerEmoteState getLayer(String layerId) {
        return layers.get(layerId);
    }

    public void setLayer(String layerId, LayerEmoteState layerEmoteState) {
        layers.put(layerId, layerEmoteState);
    }

    /**
     * put replaces any existing entry, so adding an id twice resets that layer to a fresh state;
     * setLayer likewise does not check that the key matches the state's own layer id.
     */
    public void addLayer(String layerId, LayerType layerType) {
        layers.put(layerId, new LayerEmoteState(layerId, layerType));
    }

    public void removeLayer(String layerId) {
        layers.remove(layerId);
    }

    public Optional<LayerEmoteState> getOptionalLayer(String layerId) {
        return Optional.ofNullable(layers.get(layerId));
    }

    public boolean hasEmoting() {
        return emoting;
    }

    public void setEmoting(boolean emoting) {
        this.emoting = emoting;
    }
}
