// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries no player, game mode or connection, unlike Forge's event, which exposes them.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
