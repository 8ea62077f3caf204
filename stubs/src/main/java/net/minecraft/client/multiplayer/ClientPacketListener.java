// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;

import org.jetbrains.annotations.Nullable;

/** The client's connection: it keeps what it sends and receives nothing. */
public class ClientPacketListener {
    private final List<Packet<?>> sentPackets = new CopyOnWriteArrayList<>();

    /** No tab-list packet arrives here, so no player is listed. */
    @Nullable
    public PlayerInfo getPlayerInfo(UUID uniqueId) {
        return null;
    }

    // Nothing goes over a wire here; every packet is kept in order for the host to read (any thread may send).
    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }

    public List<Packet<?>> getSentPackets() {
        return sentPackets;
    }
}
