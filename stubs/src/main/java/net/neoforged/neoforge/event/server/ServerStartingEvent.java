// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * NeoForge's extends ServerLifecycleEvent; this extends Event directly.
 */
public class ServerStartingEvent extends Event {
    private final MinecraftServer server;

    public ServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
