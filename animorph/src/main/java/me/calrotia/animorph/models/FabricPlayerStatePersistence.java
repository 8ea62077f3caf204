package me.calrotia.animorph.models;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Persistence layer for {@link PlayerStateSync} on Fabric Minecraft servers.
 * <p>
 * Player state is stored as an entity attachment using the Attachment API.
 */
public class FabricPlayerStatePersistence implements IPlayerStatePersistence {
    private static final AttachmentType<PlayerStateSync> PLAYER_STATE = AttachmentRegistry.createPersistent(
            ResourceLocation.fromNamespaceAndPath("animorph", "player_state"), PlayerStateSync.CODEC);

    /**
     * Loads the player's state from persistent storage.
     *
     * @param player the player whose state should be loaded
     * @return the player's stored state, or a new empty state if none was stored
     */
    @Override
    public PlayerStateSync load(ServerPlayer player) {
        // getAttached yields null when nothing is attached, so the fallback below keeps load from
        // returning null.
        PlayerStateSync state = player.getAttached(
                PLAYER_STATE
        );

        if (state != null) {
            return state;
        }

        // This fresh state stays unattached until save is called, so repeated loads before a save
        // each build a new object.
        return new PlayerStateSync(player.getUUID());
    }

    /**
     * Saves the player's state to persistent storage.
     * <p>
     * The state is attached to the player entity.
     *
     * @param player the player whose state should be saved
     * @param state  the player state to store
     */
    @Override
    public void save(ServerPlayer player, PlayerStateSync state) {
        // Replaces whatever state was attached before. Nothing is merged.
        player.setAttached(PLAYER_STATE, state);
    }
}
