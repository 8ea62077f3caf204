/*
 * NeoForge entry point for the mod, built by the loader with the mod event bus. The constructor
 * wires a compressed "animorph" server network channel, runs client setup only on a physical
 * client, and creates the command, the scheduler and the morph API before subscribing handlers to
 * both event buses. At server start the server is handed to the network API and the base class is
 * initialised. After that, each server tick drives the scheduler, and joins, logouts and tracking
 * starts are forwarded to the base listeners. The overridden hooks supply what the base needs from
 * this platform: config folder, mod presence, other players, in-memory persistence, op-level
 * permission checks and the JAR bundle scanner.
 */
package me.calrotia.animorph;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import me.calrotia.animorph.api.AnimorphProvider;
import me.calrotia.animorph.api.MorphAPI;
import me.calrotia.animorph.client.AnimorphClientNeoForge;
import me.calrotia.animorph.commands.BaseCommand;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.managers.ModelsManager;
import me.calrotia.animorph.models.IPlayerStatePersistence;
import me.calrotia.animorph.models.NeoForgePlayerStatePersistence;
import me.calrotia.animorph.scanner.IBundleScanner;
import me.calrotia.animorph.scanner.NeoForgeBundleScanner;
import me.calrotia.animorph.utils.schedules.TaskScheduler;
import me.calrotia.networkingmessages.networking.ServerAPI;
import me.calrotia.networkingmessages.networking.common.NetworkAPI;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod("animorph")
public class AnimorphNeoForge extends AnimorphBase {
    private BaseCommand baseCommand;
    private final ServerAPI neoServerAPI;

    public AnimorphNeoForge(IEventBus modBus) {
        registerAsPlatform();
        AnimorphCommon.registerSerializers();

        this.neoServerAPI = new ServerAPI("animorph");
        neoServerAPI.setCompressionEnabled(true);
        // The same object is kept twice: typed as ServerAPI so the NeoForge-specific payload and
        // config-task methods can be called, and as the base class's NetworkAPI field, which is
        // set before registerServerMessages runs.
        this.serverAPI = (NetworkAPI) neoServerAPI;
        registerServerMessages();

        // Mod bus
        modBus.addListener(this::onRegisterPayloads);
        modBus.addListener(this::onRegisterConfigTasks);

        // Client
        if (FMLEnvironment.dist == Dist.CLIENT) {
            AnimorphClientNeoForge.setup(modBus);
        }

        baseCommand = new BaseCommand(this, "animorph");
        // The scheduler is created here and not at server start, so onPlayerJoin can always queue
        // on it.
        scheduler = new TaskScheduler();
        morphAPI = new MorphAPI(this);
        AnimorphProvider.register(morphAPI);

        // Game bus
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onPlayerJoin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerDisconnect);
        NeoForge.EVENT_BUS.addListener(this::onStartTracking);
    }

    // -------------------------------------------------------------------------
    // Mod Bus events
    // -------------------------------------------------------------------------

    private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        neoServerAPI.onRegisterPayloads(event);
    }

    private void onRegisterConfigTasks(RegisterConfigurationTasksEvent event) {
        neoServerAPI.onRegisterConfigTasks(event);
    }

    // -------------------------------------------------------------------------
    // Game Bus events
    // -------------------------------------------------------------------------

    private void onServerStarting(ServerStartingEvent event) {
        // The server is given to the network API before init, so anything init sends already has a
        // server to go through.
        neoServerAPI.setServer(event.getServer());
        init(event.getServer());
    }

    private void onServerTick(ServerTickEvent.Post event) {
        if (scheduler != null) scheduler.tick();
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        baseCommand.register(event.getDispatcher());
    }

    private void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The task goes on the scheduler, which only advances in onServerTick, so it runs on a
            // later tick; joinListener below runs first.
            scheduler.runLater(5, () -> {
                // If the base has no players manager when the task fires, nothing is sent.
                if (getPlayersManager() == null) return;

                // The player is marked ready before any update is pushed, so the model, layer and
                // state messages that follow are not sent to a player that is not yet marked
                // ready.
                getPlayersManager().getPlayerState(player).setReadyToReceiveMessages(true);
                getMorphAPI().updateModelPersistent(player);
                getMorphAPI().updateLayers(player);
                // sendMorphState is called once for each other online player paired with the
                // joiner; for example, with three players online it is called twice.
                getTrackingPlayers(player).forEach(trackingPlayer -> {
                    sendMorphState(trackingPlayer, player);
                });
            });
            joinListener(player);
        }
    }

    private void onPlayerDisconnect(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            disconnectListener(player);
        }
    }

    private void onStartTracking(PlayerEvent.StartTracking event) {
        Entity tracked = event.getTarget();
        // Only a server player that starts tracking gets the model and flight state of the entity
        // it now sees.
        if (event.getEntity() instanceof ServerPlayer player) {
            modelTrackerListener(tracked, player);
            flyTrackerListener(tracked, player);
        }
    }

    // -------------------------------------------------------------------------
    // AnimorphBase hooks
    // -------------------------------------------------------------------------

    @Override
    public File getPlatformConfigDir() {
        // The result is a folder named animorph inside the loader's config directory.
        return FMLPaths.CONFIGDIR.get().resolve("animorph").toFile();
    }

    @Override
    public boolean isPlatformModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public Iterable<ServerPlayer> getTrackingPlayers(ServerPlayer player) {
        // Without a server the result is an empty list; with one, it is every online player except
        // the given one, with no distance check.
        MinecraftServer srv = player.getServer();
        if (srv == null) return List.of();
        return srv.getPlayerList().getPlayers().stream()
                .filter(p -> p != player)
                .collect(Collectors.toList());
    }

    @Override
    public IPlayerStatePersistence createPlayerStatePersistence() {
        return new NeoForgePlayerStatePersistence();
    }

    @Override
    public boolean hasPermission(ServerPlayer player, String node, int opLevel) {
        // The permission node is not checked here; only the vanilla op level decides.
        return player.hasPermissions(opLevel);
    }

    @Override
    protected IBundleScanner<ModelsManager> createBundleScanner() {
        return new NeoForgeBundleScanner();
    }

}
