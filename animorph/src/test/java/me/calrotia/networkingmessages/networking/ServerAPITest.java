/*
 * Sends one show_debug_log message from a ServerAPI to a ClientAPI that share the namespace
 * apitest, with compression on at the server. Both sides register the same type name, and the
 * client registration adds a global receiver for it. Two joined players let the test check that a
 * direct send reaches only its target while a tracker send reaches only the player tracking it;
 * the captured packet is then handed to the client handler, which must decode it into chat lines.
 */
package me.calrotia.networkingmessages.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import me.calrotia.animorph.messages.ShowDebugLogMessage;
import me.calrotia.networkingmessages.networking.client.ClientAPI;
import me.calrotia.networkingmessages.networking.common.MessagePayload;
import me.calrotia.networkingmessages.networking.common.MessageType;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerAPITest {
    @TempDir
    Path dir;

    /**
     * Places a player with a random UUID on the server; the test later reads the packets sent to
     * it from its connection.
     */
    private ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    @Test
    void payloadSentToAPlayerReachesTheClientHandlerDecoded() {
        MinecraftServer server = new MinecraftServer(dir);
        ServerAPI serverAPI = new ServerAPI(server, "apitest");
        serverAPI.setCompressionEnabled(true);
        MessageType serverType = serverAPI.getTypesManager().registerMessageType("show_debug_log");
        serverAPI.getMessagesManager().registerMessage(serverType, new ShowDebugLogMessage(serverType));

        ClientAPI clientAPI = new ClientAPI("apitest");
        MessageType clientType = clientAPI.getTypesManager().registerMessageType("show_debug_log");
        clientAPI.getMessagesManager().registerMessage(clientType, new ShowDebugLogMessage(clientType));
        assertTrue(ClientPlayNetworking.getGlobalReceivers().contains(ResourceLocation.parse("apitest:show_debug_log")));

        ServerPlayer steve = join(server, "Steve");
        ServerPlayer alex = join(server, "Alex");
        // Makes Alex a tracker of Steve, which is what routes the tracker send below to Alex.
        server.overworld().getChunkSource().startTracking(steve, alex);
        // The local client player shares Steve's profile, so the packet sent to Steve is the one
        // this client handles.
        LocalPlayer local = new LocalPlayer(new ClientLevel(), steve.getGameProfile(), new ClientPacketListener());
        Minecraft.getInstance().player = local;

        serverAPI.getMessagesManager().sendMessageToClient(steve, new ShowDebugLogMessage("Alex", List.of("MODEL_UPDATE empty -> fox", "LAYER_UPDATE hat: false -> true")));
        // Goes to the players tracking Steve, not to Steve himself: afterwards Steve holds one
        // packet and Alex one.
        serverAPI.getMessagesManager().sendMessageTrackerToClient(steve, new ShowDebugLogMessage("Steve", List.of()));

        assertEquals(1, steve.connection.getSentPackets().size());
        ClientboundCustomPayloadPacket packet = (ClientboundCustomPayloadPacket) steve.connection.getSentPackets().getFirst();
        assertEquals("apitest:show_debug_log", ((MessagePayload) packet.payload()).type().id().toString());
        // handle returns true because the client registered a receiver for this id.
        assertTrue(ClientPlayNetworking.handle(packet.payload()));

        // The client prints a header naming the player, then each log line in order.
        assertEquals(List.of("--- Animorph debug log for Alex ---", "MODEL_UPDATE empty -> fox", "LAYER_UPDATE hat: false -> true"),
                local.getChatMessages().stream().map(Component::getString).toList());
        assertEquals(1, alex.connection.getSentPackets().size());
    }
}
