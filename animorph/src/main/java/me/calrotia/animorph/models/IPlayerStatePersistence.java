package me.calrotia.animorph.models;

import net.minecraft.server.level.ServerPlayer;

/**
 * Strategy for persisting {@link PlayerStateSync} data.
 */
public interface IPlayerStatePersistence {
    /**
     * The Forge implementation returns a new default state for an unsaved player rather than null.
     */
    PlayerStateSync load(ServerPlayer player);
    void save(ServerPlayer player, PlayerStateSync state);
}
