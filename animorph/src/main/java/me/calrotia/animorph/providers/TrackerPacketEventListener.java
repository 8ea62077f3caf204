/*
 * Pushes a player's flight and model state to a viewing client whenever the server sends that
 * client a spawn packet for the player. The constructor registers the listener with PacketEvents,
 * so creating one instance is enough to start receiving packets. For each matching spawn packet,
 * flight state is always sent. Model, layers and emote are resent only when both the viewer and
 * the spawned player are ready to receive messages.
 */
package me.calrotia.animorph.providers;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.messages.FlyStateMessage;

import org.bukkit.entity.Player;

public class TrackerPacketEventListener implements PacketListener {

    private final Animorph plugin;

    public TrackerPacketEventListener(Animorph plugin) {
        this.plugin = plugin;
        PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.NORMAL);
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // A spawn packet goes out each time the target enters the viewer's tracking range, so this
        // state is refreshed every time the viewer starts seeing the target again.
        if (event.getPacketType() == PacketType.Play.Server.SPAWN_ENTITY) {
            WrapperPlayServerSpawnEntity packet = new WrapperPlayServerSpawnEntity(event);
            if (!packet.getEntityType().equals(EntityTypes.PLAYER)) {
                return;
            }

            // Gives up when the packet carries no UUID or no online player on this server has that
            // UUID.
            Player target = packet.getUUID().map(uuid -> plugin.getServer().getPlayer(uuid)).orElse(null);
            if (target == null) {
                return;
            }

            // The receiving client of the packet, not the spawned entity.
            Player player = (Player) event.getPlayer();

            onTrackerFly(player, target);
            onTrackerModel(player, target);
        }
    }

    /**
     * Sent without the readiness check that onTrackerModel applies, so the viewer gets both the
     * flying flag and the allow-flight flag for every tracked player spawn.
     */
    private void onTrackerFly(Player player, Player target) {
        boolean flyState = target.isFlying();
        boolean allowFlight = target.getAllowFlight();

        plugin.getServerAPI().getMessagesManager().sendMessageToClient(
                player,
                new FlyStateMessage(target.getUniqueId(), flyState, allowFlight)
        );
    }

    private void onTrackerModel(Player player, Player target) {
        // Both sides must be ready, otherwise the morph updates below are skipped entirely for
        // this spawn.
        if (!plugin.getPlayersManager().getPlayerState(player).isReadyToReceiveMessages()) {
            return;
        }

        if (!plugin.getPlayersManager().getPlayerState(target).isReadyToReceiveMessages()) {
            return;
        }

        // Applies the target's persistent model, then its layers, then its current emote, each
        // aimed only at the viewing player.
        plugin.getMorphAPI().updateModelPersistent(target, player);
        plugin.getMorphAPI().updateLayers(target, player);
        plugin.getMorphAPI().playEmote(target, player);
    }
}
