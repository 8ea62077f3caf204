// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;

/**
 * Cannot register tasks.
 */
public class RegisterConfigurationTasksEvent extends Event {
}
