package me.calrotia.animorph.listeners;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.messages.FlyStateMessage;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Sends fly state when a player starts tracking another player; other tracked entities are
 * ignored.
 */
public class TrackerFlyListener implements Listener {
    private final Animorph plugin;

    public TrackerFlyListener(Animorph plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onTracker(PlayerTrackEntityEvent event) {
        if (!event.getEntity().getType().equals(EntityType.PLAYER)) return;

        final Player player = event.getPlayer();
        // The cast is safe because of the PLAYER type check above.
        final Player entityTarget = (Player) event.getEntity();
        // The tracked player's current state is read from the player rather than from the event,
        // since this event carries no flight data.
        boolean flyState = entityTarget.isFlying();
        boolean allowFlight = entityTarget.getAllowFlight();

        //fly state of the tracked player, sent to the player who started tracking
        this.plugin.getServerAPI().getMessagesManager().sendMessageToClient(player, new FlyStateMessage(entityTarget.getUniqueId(), flyState, allowFlight));
    }
}
