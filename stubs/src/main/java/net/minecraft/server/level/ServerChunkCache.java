// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Which players track (see) which entity of the level. This host has no view distance: the host
 * says who starts tracking whom, and a player leaving the level stops tracking and being tracked.
 */
public class ServerChunkCache {

    private final ServerLevel level;
    private final Map<Entity, List<ServerPlayer>> trackers = new IdentityHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public synchronized void startTracking(Entity entity, ServerPlayer player) {
        List<ServerPlayer> watchers = trackers.computeIfAbsent(entity, e -> new ArrayList<>());
        if (!watchers.contains(player)) watchers.add(player);
    }

    public synchronized void stopTracking(ServerPlayer player) {
        trackers.remove(player);
        trackers.values().forEach(watchers -> watchers.remove(player));
    }

    public synchronized List<ServerPlayer> getTrackers(Entity entity) {
        return List.copyOf(trackers.getOrDefault(entity, List.of()));
    }

    // Sends to the players tracking the entity, not to the entity itself.
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : getTrackers(entity)) {
            player.connection.send(packet);
        }
    }
}
