// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Fired on the mod bus so mods register their payload types and handlers.
 */
public class RegisterPayloadHandlersEvent extends Event {
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
