package me.calrotia.animorph.client.api;

import java.util.Optional;
import java.util.UUID;

import me.calrotia.animorph.api.event.AnimorphEventBus;
import me.calrotia.animorph.client.interfaces.ICustomMolangQuery;
import me.calrotia.animorph.client.interfaces.IPlayerData;

/**
 * Static access to the client-side morph API. Each loader's client entry registers the handler
 * at start; the event bus exists from the start, so listeners can register before that.
 */
public final class ClientMorphAPI {
    private ClientMorphAPI() {}

    private static final AnimorphEventBus EVENT_BUS = new AnimorphEventBus();

    private static ClientMorphAPIHandler handler = null;

    public static void register(ClientMorphAPIHandler handler) {
        ClientMorphAPI.handler = handler;
    }

    public static AnimorphEventBus getEventBus() {
        return EVENT_BUS;
    }

    public static void registerMolangVariable(String name) {
        handler.registerMolangVariable(name);
    }

    public static <T extends IPlayerData> void addMolangQuery(ICustomMolangQuery<T> query) {
        handler.addMolangQuery(query);
    }

    public static Optional<String> getPlayerModelId(UUID playerId) {
        return handler.getPlayerModelId(playerId);
    }
}
