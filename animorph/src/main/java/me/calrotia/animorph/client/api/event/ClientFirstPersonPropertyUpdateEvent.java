/*
 * Carries the player's UUID, handed to the AnimorphEvent base, together with the received
 * first-person property. The property is held in a final field with only a getter, so listeners
 * can read it but cannot replace it.
 */
package me.calrotia.animorph.client.api.event;

import java.util.UUID;

import me.calrotia.animorph.api.IFirstPersonProperty;
import me.calrotia.animorph.api.event.AnimorphEvent;

/**
 * Client-side event fired after the server sends a player's first-person property.
 */
public class ClientFirstPersonPropertyUpdateEvent extends AnimorphEvent<UUID> {

    private final IFirstPersonProperty firstPersonProperty;

    public ClientFirstPersonPropertyUpdateEvent(UUID playerId, IFirstPersonProperty firstPersonProperty) {
        super(playerId);
        this.firstPersonProperty = firstPersonProperty;
    }

    public IFirstPersonProperty getFirstPersonProperty() {
        return firstPersonProperty;
    }
}
