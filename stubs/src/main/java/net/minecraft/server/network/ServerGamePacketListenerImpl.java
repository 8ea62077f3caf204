// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    private final List<Packet<?>> sentPackets = new CopyOnWriteArrayList<>();
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    // Nothing goes over a wire here; every packet is kept in order for the host to read (any thread may send).
    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }

    public List<Packet<?>> getSentPackets() {
        return sentPackets;
    }

    // Flying is only accepted when the player may fly.
    public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) {
        player.getAbilities().flying = packet.isFlying() && player.getAbilities().mayfly;
    }
}
