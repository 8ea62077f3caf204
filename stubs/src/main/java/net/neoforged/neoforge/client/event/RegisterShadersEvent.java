// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterShadersEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

/**
 * Lacks NeoForge's registerShader; only exposes the resource provider.
 */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }
}
