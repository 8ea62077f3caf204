/*
 * Handles player connection events: on join it fills in a model id when the stored one is "empty",
 * and once the client registers the "animorph:emote" channel it waits five ticks, marks the player
 * ready for messages and runs the morph API's model, layer and emote updates for them and for each
 * player tracking them. On quit it saves state and clears debug and viewer records. All handlers
 * share per-player state from the players manager.
 */
package me.calrotia.animorph.listeners;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.models.PlayerStateSync;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;

public class PlayerConnectionListener implements Listener {

    private final Animorph plugin;

    public PlayerConnectionListener(Animorph plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        PlayerStateSync playerState = plugin.getPlayersManager().getPlayerState(event.getPlayer());

        // Fallback order: the state's resolved model first, then the configured join model if
        // non-null; if neither applies the id stays "empty".
        if (playerState.getModelId().equals("empty")) {
            String fallback = playerState.resolveModelOrDefault();
            if (!fallback.equals("empty")) {
                playerState.setModelId(fallback);
            } else if (plugin.getModelsManager().getModelOnJoin() != null) {
                playerState.setModelId(plugin.getModelsManager().getModelOnJoin());
            }
        }
    }

    @EventHandler
    public void onChannelRegister(PlayerRegisterChannelEvent event) {
        if (!event.getChannel().equalsIgnoreCase("animorph:emote")) return;

        // The delay is 5 ticks; the player is read inside the task, after the event has returned.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player player = event.getPlayer();
            // The ready flag is set before any update below is sent.
            plugin.getPlayersManager().getPlayerState(player).setReadyToReceiveMessages(true);

            // Update the player model persistent
            plugin.getMorphAPI().updateModelPersistent(player);

            // Update the player layers
            plugin.getMorphAPI().updateLayers(player);

            // Update all the players tracked
            player.getTrackedBy().forEach(trackedPlayer -> {
                // Update the tracked player model persistent
                plugin.getMorphAPI().updateModelPersistent(trackedPlayer, player);

                // Update the tracked player layers
                plugin.getMorphAPI().updateLayers(trackedPlayer, player);
                // Only tracking players get the emote call; the player itself does not.
                plugin.getMorphAPI().playEmote(trackedPlayer, player);
            });
        }, 5L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // State is saved before the debug and viewer records for this UUID are cleared.
        plugin.getPlayersManager().savePlayerState(event.getPlayer());
        plugin.getPlayersManager().getDebugLog().onPlayerQuit(event.getPlayer().getUniqueId());
        plugin.getPlayersViewManager().clearViewer(event.getPlayer().getUniqueId());
    }
}
