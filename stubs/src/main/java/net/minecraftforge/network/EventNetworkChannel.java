// Stand-in for Forge's net.minecraftforge.network.EventNetworkChannel.
package net.minecraftforge.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * A network channel whose listeners get every payload sent on it. The host posts each received
 * payload to the channel of its id.
 */
public class EventNetworkChannel {
    private static final Map<ResourceLocation, EventNetworkChannel> CHANNELS = new ConcurrentHashMap<>();

    private final ResourceLocation name;
    private final List<Consumer<CustomPayloadEvent>> listeners = new CopyOnWriteArrayList<>();

    private EventNetworkChannel(ResourceLocation name) {
        this.name = name;
    }

    static EventNetworkChannel create(ResourceLocation name) {
        EventNetworkChannel channel = new EventNetworkChannel(name);
        if (CHANNELS.putIfAbsent(name, channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " is already registered");
        }
        return channel;
    }

    public static EventNetworkChannel get(ResourceLocation name) {
        return CHANNELS.get(name);
    }

    public ResourceLocation getName() {
        return name;
    }

    public void addListener(Consumer<CustomPayloadEvent> listener) {
        listeners.add(listener);
    }

    public void post(CustomPayloadEvent event) {
        listeners.forEach(listener -> listener.accept(event));
    }
}
