/*
 * Stores the new and the previous model id next to the player UUID given to the base event. Both
 * ids are final and nullable, so listeners compare them to tell a morph, a switch or a removal
 * apart.
 */
package me.calrotia.animorph.client.api.event;

import java.util.UUID;

import me.calrotia.animorph.api.event.AnimorphEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side event fired after a player's model changes. A null id means no model.
 */
public class ClientModelUpdateEvent extends AnimorphEvent<UUID> {

    @Nullable
    private final String modelId;
    /**
     * Null when the player had no model before this change, so a first morph arrives with only
     * modelId set.
     */
    @Nullable
    private final String previousModelId;

    public ClientModelUpdateEvent(UUID playerId, @Nullable String modelId, @Nullable String previousModelId) {
        super(playerId);
        this.modelId = modelId;
        this.previousModelId = previousModelId;
    }

    @Nullable
    public String getModelId() {
        return modelId;
    }

    @Nullable
    public String getPreviousModelId() {
        return previousModelId;
    }
}
