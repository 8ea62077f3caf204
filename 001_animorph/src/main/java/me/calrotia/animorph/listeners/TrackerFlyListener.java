/*
 * Keeps clients told of players' flight state by sending FlyStateMessage packets through the
 * server API's messages manager. When a player starts tracking another player, the tracker
 * receives that player's current fly and allow-flight flags. When a player toggles flight, the new
 * state is sent to that player and also through sendMessageTrackerToClient.
 */
package me.calrotia.animorph.listeners;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.messages.FlyStateMessage;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleFlightEvent;

public class TrackerFlyListener implements Listener {

    private final Animorph plugin;

    public TrackerFlyListener(Animorph plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onTracker(PlayerTrackEntityEvent event) {
        // Only player entities carry a fly state, and this check guarantees the cast to Player
        // below succeeds.
        if (!event.getEntity().getType().equals(EntityType.PLAYER)) return;

        Player player = event.getPlayer();
        Player entityTarget = (Player) event.getEntity();
        boolean flyState = entityTarget.isFlying();
        boolean allowFlight = entityTarget.getAllowFlight();

        // The tracking player receives the tracked player's fly state.
        this.plugin.getServerAPI().getMessagesManager().sendMessageToClient(player, new FlyStateMessage(entityTarget.getUniqueId(), flyState, allowFlight));
    }

    @EventHandler
    public void onFlyState(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        // isFlying gives the state being switched to, so the message carries the new flag, while
        // allowFlight is read live from the player.
        boolean flyState = event.isFlying();
        boolean allowFlight = player.getAllowFlight();

        FlyStateMessage message = new FlyStateMessage(player.getUniqueId(), flyState, allowFlight);
        // The same message object goes out twice, first to the toggling player and then through
        // the tracker send.
        this.plugin.getServerAPI().getMessagesManager().sendMessageToClient(player, message);
        this.plugin.getServerAPI().getMessagesManager().sendMessageTrackerToClient(player, message);
    }

}
