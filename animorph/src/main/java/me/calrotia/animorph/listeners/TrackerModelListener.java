/*
 * Sends a tracked player's morph state when another player starts tracking that player. Non-player
 * entities are dropped first. Both players must then report ready to receive messages in the
 * players manager, or nothing is sent. The tracking player and the tracked player are passed to
 * three morph API calls in a fixed order: persistent model, then layers, then emote.
 */
package me.calrotia.animorph.listeners;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import me.calrotia.animorph.Animorph;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class TrackerModelListener implements Listener {
    private final Animorph plugin;

    public TrackerModelListener(Animorph plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onTracker(PlayerTrackEntityEvent event) {
        if (!event.getEntity().getType().equals(EntityType.PLAYER)) return;

        final Player player = event.getPlayer();

        //if player install animorph mod
        if (!plugin.getPlayersManager().getPlayerState(player).isReadyToReceiveMessages()) {
            return;
        }

        // The cast cannot fail, because the type check above returns for every entity that is not
        // a player.
        final Player entityTarget = (Player) event.getEntity();

        //if player tracked is install animorph mod
        if (!plugin.getPlayersManager().getPlayerState(entityTarget).isReadyToReceiveMessages()) {
            return;
        }

        this.plugin.getMorphAPI().updateModelPersistent(player, entityTarget);
        this.plugin.getMorphAPI().updateLayers(player, entityTarget);
        this.plugin.getMorphAPI().playEmote(player, entityTarget);
    }
}
