/*
 * Reports a player's flight toggle: on each PlayerToggleFlightEvent it builds one FlyStateMessage
 * from the player's UUID, the new flight state and whether flight is allowed, then passes that
 * same message to both the direct and the tracker send methods of the messages manager.
 */
package me.calrotia.animorph.listeners;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.messages.FlyStateMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleFlightEvent;

public class FlyListener implements Listener {
    private final Animorph plugin;

    public FlyListener(Animorph plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onFlyState(PlayerToggleFlightEvent event) {
        final Player player = event.getPlayer();
        // The event's isFlying is the state the player is switching to, not the state before the
        // toggle.
        boolean flyState = event.isFlying();
        boolean allowFlight = player.getAllowFlight();

        final FlyStateMessage message = new FlyStateMessage(player.getUniqueId(), flyState, allowFlight);
        plugin.getServerAPI().getMessagesManager().sendMessageToClient(player, message);
        plugin.getServerAPI().getMessagesManager().sendMessageTrackerToClient(player, message);
    }
}
