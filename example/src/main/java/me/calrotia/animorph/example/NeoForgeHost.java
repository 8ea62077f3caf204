/*
 * Starts the mod the way NeoForge does and maps each host hook onto a NeoForge event or payload
 * call. start sets the config path and the client distribution, registers the mod in the ModList
 * and constructs its @Mod class with a private mod bus. It then posts the mod bus set-up events
 * and, after those, the game bus command and server-start events. Ticks, logins, logouts and
 * tracking each post one game bus event. Payloads in both directions go to NetworkRegistry with a
 * minimal context.
 */
package me.calrotia.animorph.example;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Executor;

import me.calrotia.networkingmessages.networking.common.MessagePayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * NeoForge's part: the loader constructs the mod's {@code @Mod} class with its mod event bus on a
 * client distribution, fires the mod bus events (payload registration among them), then the game
 * bus events.
 */
public class NeoForgeHost extends Host {
    /**
     * Stands in for the loader's mod bus: it is handed to the mod's constructor and used only for
     * the set-up events in start.
     */
    private final IEventBus modBus = BusBuilder.builder().build();

    public NeoForgeHost(Path configDir, PrintStream out) {
        super(configDir, out);
    }

    public static void main(String[] args) throws Exception {
        main(new NeoForgeHost(configDir(args), System.out));
    }

    @Override
    protected void start() throws Exception {
        // The config path and the client distribution are set before the mod class is constructed,
        // so its constructor already sees them.
        FMLPaths.CONFIGDIR.set(configDir);
        FMLEnvironment.dist = Dist.CLIENT;
        String modId = modIdOf("META-INF/neoforge.mods.toml");
        Path root = modRoot();
        // Registers the mod under its id with a supplier of the mod root, so lookups through
        // ModList find the bundled files.
        ModList.get().addMod(() -> modId, () -> () -> () -> root);

        // The @Mod class must have a public constructor that takes the IEventBus, or
        // getConstructor throws.
        findModClass(Mod.class, modId).getConstructor(IEventBus.class).newInstance(modBus);

        // Payload handlers are registered first, on the mod bus, so that handlePayload can find
        // them later.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterConfigurationTasksEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterShadersEvent(location -> Optional.empty()));
        // The commands are registered into the host's dispatcher, which the console's command
        // lines run against.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    @Override
    protected void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    @Override
    protected void joined(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    protected void left(ServerPlayer player, boolean clientPlayer) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // The client logout event fires only when the leaving player is the one the client plays
        // as.
        if (clientPlayer) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    protected void startedTracking(ServerPlayer viewer, ServerPlayer target) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(viewer, target));
    }

    @Override
    protected boolean toClient(MessagePayload payload) {
        // The last argument is false here and true in toServer, which tells the handling side
        // which direction a payload travels.
        return NetworkRegistry.handlePayload(payload, context(client.player, client::execute), false);
    }

    @Override
    protected boolean toServer(ServerPlayer sender, MessagePayload payload) {
        return NetworkRegistry.handlePayload(payload, context(sender, server), true);
    }

    private static IPayloadContext context(Player player, Executor mainThread) {
        // The context supplies only the player and the work queue. enqueueWork runs a task through
        // the given executor.
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public void enqueueWork(Runnable task) {
                // For the client this is client::execute, and the queued work runs when the host
                // calls runAllTasks.
                mainThread.execute(task);
            }
        };
    }

    @Override
    protected void stop() {
    }
}
