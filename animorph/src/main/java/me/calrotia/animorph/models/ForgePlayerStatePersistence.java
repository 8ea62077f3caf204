/*
 * Keeps each player's PlayerStateSync in a UUID-keyed map that lives only as long as this object,
 * so nothing here outlasts it.
 */
package me.calrotia.animorph.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Forge implementation of {@link IPlayerStatePersistence} backed by an in-memory map.
 */
public class ForgePlayerStatePersistence implements IPlayerStatePersistence {

    private final Map<UUID, PlayerStateSync> persistent = new HashMap<>();

    @Override
    public PlayerStateSync load(ServerPlayer player) {
        // An unknown player gets a fresh default state that is not stored, so changes to it are
        // kept only after save is called.
        return persistent.getOrDefault(player.getUUID(), new PlayerStateSync(player.getUUID()));
    }

    @Override
    public void save(ServerPlayer player, PlayerStateSync state) {
        persistent.put(player.getUUID(), state);
    }
}
