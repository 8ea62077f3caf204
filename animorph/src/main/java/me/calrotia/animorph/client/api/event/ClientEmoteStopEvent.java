package me.calrotia.animorph.client.api.event;

import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.api.event.AnimorphEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side event fired after a player's emote stops, either because the server stopped it or
 * because it played to its end.
 */
public class ClientEmoteStopEvent extends AnimorphEvent<UUID> {

    public enum Reason {
        /** The server stopped the emote. */
        SERVER,
        /** The emote's animation played to its end. */
        FINISHED
    }

    /**
     * Null when the server stops the emote: its stop message does not say which one was playing.
     */
    @Nullable
    private final String emoteId;
    /**
     * Null or empty when the whole model's emote stops.
     */
    @Nullable
    private final Set<String> layerIds;
    private final Reason reason;

    public ClientEmoteStopEvent(UUID playerId, @Nullable String emoteId, @Nullable Set<String> layerIds, Reason reason) {
        super(playerId);
        this.emoteId = emoteId;
        this.layerIds = layerIds;
        this.reason = reason;
    }

    @Nullable
    public String getEmoteId() {
        return emoteId;
    }

    @Nullable
    public Set<String> getLayerIds() {
        return layerIds;
    }

    public Reason getReason() {
        return reason;
    }
}
