/*
 * Holds a layer id, its LayerType and a show flag next to the player UUID given to the base event.
 * All three are final with getters only, so listeners read the change and cannot alter it.
 */
package me.calrotia.animorph.client.api.event;

import java.util.UUID;

import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.api.event.AnimorphEvent;

/**
 * Client-side event fired after a player's layer is shown or hidden.
 */
public class ClientLayerUpdateEvent extends AnimorphEvent<UUID> {

    private final String layerId;
    private final LayerType layerType;
    /**
     * true when the layer was shown and false when it was hidden, read through isShow.
     */
    private final boolean show;

    public ClientLayerUpdateEvent(UUID playerId, String layerId, LayerType layerType, boolean show) {
        super(playerId);
        this.layerId = layerId;
        this.layerType = layerType;
        this.show = show;
    }

    public String getLayerId() {
        return layerId;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public boolean isShow() {
        return show;
    }
}
