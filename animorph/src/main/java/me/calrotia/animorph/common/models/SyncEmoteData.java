package me.calrotia.animorph.common.models;

/**
 * Time is used to sync the emote with other players to match the client.
 */
public record SyncEmoteData(String emoteId, double animationTick) {
    /**
     * Static factory equal to the canonical constructor, with no extra validation.
     */
    public static SyncEmoteData of(String emoteId, double animationTick) {
        return new SyncEmoteData(emoteId, animationTick);
    }
}
