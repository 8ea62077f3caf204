/*
 * Keeps one API's message types keyed by name, in registration order, and stamps each type with
 * the API name so its channel becomes the API name, a colon and the type name. Duplicate and
 * unknown names throw rather than pass silently.
 */
package me.calrotia.networkingmessages.networking.common;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import me.calrotia.networkingmessages.networking.exceptions.RegistryMessageTypeException;

/**
 * The message types of one API, by name.
 */
public class MessageTypesManager {
    private final String apiName;
    private final Map<String, MessageType> types = new LinkedHashMap<>();

    public MessageTypesManager(String apiName) {
        this.apiName = apiName;
    }

    public MessageType registerMessageType(String name) {
        // Defaults to a type that only clients receive.
        return registerMessageType(name, false);
    }

    /**
     * @param serverbound true for a type the server also receives from clients
     */
    public MessageType registerMessageType(String name, boolean serverbound) {
        if (types.containsKey(name)) {
            throw new RegistryMessageTypeException("Message type " + apiName + ":" + name + " is already registered");
        }
        MessageType type = new MessageType(apiName, name, serverbound);
        types.put(name, type);
        return type;
    }

    public MessageType getMessageType(String name) {
        MessageType type = types.get(name);
        // ServerAPI looks types up by the path of a received payload id, so an unknown channel
        // path fails here.
        if (type == null) {
            throw new RegistryMessageTypeException("Unknown message type " + apiName + ":" + name);
        }
        return type;
    }

    public Collection<MessageType> getMessageTypes() {
        // A read-only view backed by the map, so later registrations show through it.
        return Collections.unmodifiableCollection(types.values());
    }
}
