// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The registered payload handlers by payload id. The host hands each received payload to
 * {@link #handlePayload}; a payload that only goes to clients is not taken from a client.
 */
public final class NetworkRegistry {
    private record Registration(IPayloadHandler<?> handler, boolean bidirectional) {
    }

    private static final Map<ResourceLocation, Registration> HANDLERS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, String version, IPayloadHandler<?> handler, boolean bidirectional) {
        if (HANDLERS.putIfAbsent(type.id(), new Registration(handler, bidirectional)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " (version " + version + ") is already registered");
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean handlePayload(CustomPacketPayload payload, IPayloadContext context, boolean fromClient) {
        Registration registration = HANDLERS.get(payload.type().id());
        if (registration == null || (fromClient && !registration.bidirectional())) return false;
        ((IPayloadHandler<CustomPacketPayload>) registration.handler()).handle(payload, context);
        return true;
    }
}
