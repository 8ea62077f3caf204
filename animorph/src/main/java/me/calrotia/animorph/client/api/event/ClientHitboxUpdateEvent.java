/*
 * Carries a player's UUID together with the Hitboxes just applied to that player, so client
 * listeners get both values from one event object.
 */
package me.calrotia.animorph.client.api.event;

import java.util.UUID;

import me.calrotia.animorph.api.event.AnimorphEvent;
import me.calrotia.animorph.common.models.Hitboxes;

/**
 * Client-side event fired after a player's custom hitboxes are updated.
 */
public class ClientHitboxUpdateEvent extends AnimorphEvent<UUID> {

    private final Hitboxes hitboxes;

    public ClientHitboxUpdateEvent(UUID playerId, Hitboxes hitboxes) {
        super(playerId);
        this.hitboxes = hitboxes;
    }

    /**
     * Delegates to the inherited getPlayer(), because the UUID handed to the superclass
     * constructor is the event's subject and no separate field holds it here.
     */
    public UUID getPlayerId() {
        return getPlayer();
    }

    public Hitboxes getHitboxes() {
        return hitboxes;
    }
}
