package me.calrotia.animorph.common.models;

/**
 * Time is used to sync the emote with other players to match the client.
 */
public record SyncLayerEmoteData(String layerId, String emoteId, double animationTick) {
    /**
     * Static factory equal to the canonical constructor, with no extra validation.
     */
    public static SyncLayerEmoteData of(String layerId, String emoteId, double animationTick) {
        return new SyncLayerEmoteData(layerId, emoteId, animationTick);
    }
}
