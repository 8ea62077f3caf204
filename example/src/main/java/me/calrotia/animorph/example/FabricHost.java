/*
 * Plays the Fabric side of the example host. start reads the mod's fabric.mod.json, registers the
 * mod and two companion mods with the loader, runs every main entrypoint and then every client
 * one, and only then fires command registration, server start and client start, so the listeners
 * the initializers added are in place. Each later lifecycle step becomes the matching Fabric API
 * event, and payloads go to Fabric's client or server networking handler.
 */
package me.calrotia.animorph.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.S2CPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import me.calrotia.networkingmessages.networking.common.MessagePayload;

/**
 * Fabric's part: the loader reads fabric.mod.json, calls the "main" entrypoints and, on a
 * client, the "client" ones; Fabric API fires its events. The mods whose stand-ins do real work
 * here (Text Placeholder API, Emotecraft) count as installed.
 */
public class FabricHost extends Host {
    /**
     * Empty PacketSender passed wherever a Fabric event needs a sender; one instance serves every
     * join and channel-register event.
     */
    private final PacketSender sender = new PacketSender() {
    };

    public FabricHost(Path configDir, PrintStream out) {
        super(configDir, out);
    }

    public static void main(String[] args) throws Exception {
        main(new FabricHost(configDir(args), System.out));
    }

    @Override
    protected void start() throws Exception {
        JsonObject metadata;
        // Reads the metadata from the classpath root; the id and entrypoints below come from it.
        try (var reader = new InputStreamReader(FabricHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            metadata = JsonParser.parseReader(reader).getAsJsonObject();
        }
        FabricLoader loader = FabricLoader.getInstance();
        loader.setConfigDir(configDir);
        // The mod's own container points at modRoot; the two companions get no paths and only need
        // to be present under their ids.
        loader.addMod(new ModContainer(metadata.get("id").getAsString(), List.of(modRoot())));
        loader.addMod(new ModContainer("placeholder-api", List.of()));
        loader.addMod(new ModContainer("emotecraft", List.of()));

        JsonObject entrypoints = metadata.getAsJsonObject("entrypoints");
        // Each listed class is built through its public no-argument constructor and initialized in
        // list order, all main ones before any client one.
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement main : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }

        // Passes a null registry access and the integrated-server selection.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
    }

    @Override
    protected void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    /** Every player has the mod, so its client announces the channels it receives on. */
    @Override
    protected void joined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, sender, server);
        // The client's global receivers are copied into a new list and announced as the channels
        // this player registered.
        S2CPlayChannelEvents.REGISTER.invoker().onChannelRegister(player.connection, sender, server, new ArrayList<>(ClientPlayNetworking.getGlobalReceivers()));
    }

    @Override
    protected void left(ServerPlayer player, boolean clientPlayer) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        // The client-side disconnect fires only when the leaving player is the one this client
        // plays.
        if (clientPlayer) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
    }

    @Override
    protected void startedTracking(ServerPlayer viewer, ServerPlayer target) {
        // Fabric's event takes the tracked entity first and the viewer second, the reverse of this
        // method's parameters.
        EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(target, viewer);
    }

    @Override
    protected boolean toClient(MessagePayload payload) {
        // Returns whether Fabric handled the payload through a receiver registered for its id.
        return ClientPlayNetworking.handle(payload);
    }

    @Override
    protected boolean toServer(ServerPlayer sender, MessagePayload payload) {
        // Same on the server, with the sending player passed along.
        return ServerPlayNetworking.handle(sender, payload);
    }

    @Override
    protected void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
