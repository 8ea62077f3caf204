package me.calrotia.animorph.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.common.debug.PlayerDebugLog;
import me.calrotia.animorph.models.IPlayerStatePersistence;
import me.calrotia.animorph.models.PlayerStateSync;

import net.minecraft.server.level.ServerPlayer;

/**
 * Caches player states in memory and persists them through the active persistence backend.
 */
public class PlayersManager {

    private final AnimorphBase mod;
    private final IPlayerStatePersistence persistence;
    private final Map<UUID, PlayerStateSync> players = new HashMap<>();
    private final PlayerDebugLog debugLog = new PlayerDebugLog();

    public PlayersManager(final AnimorphBase mod) {
        this.mod = mod;
        this.persistence = mod.createPlayerStatePersistence();
    }

    /**
     * This overload only reads the cache and never loads anything. It returns null for a player
     * who has not been cached yet.
     */
    public PlayerStateSync getPlayerState(UUID uuid) {
        return players.get(uuid);
    }

    public PlayerStateSync getPlayerState(final ServerPlayer player) {
        // The state is loaded from persistence only on the first lookup for a UUID. Later calls
        // return the same cached instance.
        return players.computeIfAbsent(player.getUUID(), (uuid) -> loadPlayerState(player));
    }

    private PlayerStateSync loadPlayerState(final ServerPlayer player) {
        final PlayerStateSync state = persistence.load(player);
        // The loaded state is written back at once, so the backend holds a record for the player
        // from the first access onward.
        persistence.save(player, state);
        return state;
    }

    /**
     * Flush {@code player}'s state through the active {@link IPlayerStatePersistence} backend.
     */
    public void savePlayerState(final ServerPlayer player) {
        final PlayerStateSync playerState = getPlayerState(player);
        // This changes the cached state as well as the saved copy. After a save, the in-memory
        // state is not ready to receive messages and has no emote.
        playerState.setReadyToReceiveMessages(false);
        // The active emote is not persisted.
        playerState.clearEmoteId();
        persistence.save(player, playerState);
    }

    /**
     * Flush the in-memory state for an online player, looked up by UUID. No-op if offline.
     */
    public void savePlayerState(final UUID uuid) {
        final ServerPlayer player = mod.getServer().getPlayerList().getPlayer(uuid);
        if (player == null)
            return;

        savePlayerState(player);
    }

    /**
     * Flush every in-memory state of an online player.
     */
    public void savePlayerStates() {
        // Each call reads an existing key, so the map is not changed structurally during the loop.
        // Entries for players who are offline are skipped without being saved.
        for (UUID uuid : players.keySet()) {
            savePlayerState(uuid);
        }
    }

    public void removePlayer(final UUID uuid) {
        // This drops the cached state without saving it. Call savePlayerState first if the changes
        // must be kept.
        players.remove(uuid);
        debugLog.onPlayerQuit(uuid);
    }

    public Map<UUID, PlayerStateSync> getPlayers() {
        return players;
    }

    /** Per-player debug telemetry buffer. */
    public PlayerDebugLog getDebugLog() {
        return debugLog;
    }

}
