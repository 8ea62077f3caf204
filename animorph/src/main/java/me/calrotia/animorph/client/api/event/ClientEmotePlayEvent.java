package me.calrotia.animorph.client.api.event;

import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.api.event.AnimorphEvent;

/**
 * Client-side event fired after the server starts an emote on a player, on the whole model or,
 * when layer ids are given, only on those layers.
 */
public class ClientEmotePlayEvent extends AnimorphEvent<UUID> {

    private final String emoteId;
    private final Set<String> layerIds;
    /**
     * Tick the emote starts from, so a late viewer joins it at the same point.
     */
    private final double startTick;

    public ClientEmotePlayEvent(UUID playerId, String emoteId, Set<String> layerIds, double startTick) {
        super(playerId);
        this.emoteId = emoteId;
        this.layerIds = layerIds;
        this.startTick = startTick;
    }

    public String getEmoteId() {
        return emoteId;
    }

    public Set<String> getLayerIds() {
        return layerIds;
    }

    public double getStartTick() {
        return startTick;
    }
}
