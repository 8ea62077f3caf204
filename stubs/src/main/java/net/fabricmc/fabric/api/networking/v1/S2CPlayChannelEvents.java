// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.S2CPlayChannelEvents.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class S2CPlayChannelEvents {
    public static final Event<Register> REGISTER = EventFactory.createArrayBacked(Register.class, callbacks -> (handler, sender, server, channels) -> {
        for (Register callback : callbacks) {
            callback.onChannelRegister(handler, sender, server, channels);
        }
    });

    private S2CPlayChannelEvents() {
    }

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server, List<ResourceLocation> channels);
    }
}
