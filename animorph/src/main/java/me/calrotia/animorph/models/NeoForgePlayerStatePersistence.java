/*
 * Keeps each player's state in a map keyed by UUID, in memory only, so it is lost when the process
 * stops.
 */
package me.calrotia.animorph.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class NeoForgePlayerStatePersistence implements IPlayerStatePersistence {

    private final Map<UUID, PlayerStateSync> persistent = new HashMap<>();

    @Override
    public PlayerStateSync load(ServerPlayer player) {
        // States are kept in memory only
        return persistent.getOrDefault(
                player.getUUID(),
                new PlayerStateSync(player.getUUID())
        );
    }

    @Override
    public void save(ServerPlayer player, PlayerStateSync state) {
        persistent.put(player.getUUID(), state);
    }
}
