// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

/**
 * Lacks Pre and getServer.
 */
public abstract class ServerTickEvent extends Event {
    public static class Post extends ServerTickEvent {
    }
}
