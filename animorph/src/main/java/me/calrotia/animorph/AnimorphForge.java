package me.calrotia.animorph;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import me.calrotia.animorph.api.AnimorphProvider;
import me.calrotia.animorph.api.MorphAPI;
import me.calrotia.animorph.client.AnimorphClientForge;
import me.calrotia.animorph.commands.BaseCommand;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.managers.ModelsManager;
import me.calrotia.animorph.models.ForgePlayerStatePersistence;
import me.calrotia.animorph.models.IPlayerStatePersistence;
import me.calrotia.animorph.scanner.ForgeBundleScanner;
import me.calrotia.animorph.scanner.IBundleScanner;
import me.calrotia.animorph.utils.schedules.TaskScheduler;
import me.calrotia.networkingmessages.networking.ServerAPI;
import me.calrotia.networkingmessages.networking.common.NetworkAPI;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Animorph Forge entry point.
 *
 * <p>The {@code @Mod} annotation marks it as the mod entry point. Shared logic lives in
 * {@link AnimorphBase} — this class only handles Forge-specific wiring:
 * <ul>
 *   <li>Lifecycle hooks via {@code @SubscribeEvent}</li>
 *   <li>{@link ServerAPI} initialization</li>
 *   <li>Command registration via {@code RegisterCommandsEvent}</li>
 *   <li>Player join / disconnect / tracking via Forge event bus</li>
 *   <li>Client-side setup in {@link AnimorphClientForge#setup(net.minecraftforge.eventbus.api.IEventBus)}</li>
 * </ul>
 */
@Mod("animorph")
public class AnimorphForge extends AnimorphBase {

    private BaseCommand baseCommand;

    /** Created at construction; the server is attached when it starts. */
    private final ServerAPI forgeServerAPI;

    /**
     * Construction order matters. Registering as platform comes first so isModLoaded answers
     * before init. Serializers are registered before the ServerAPI exists. super.serverAPI must be
     * assigned before registerServerMessages, which reads that field.
     */
    public AnimorphForge() {
        // Register as the platform implementation so isModLoaded works before init()
        registerAsPlatform();

        AnimorphCommon.registerSerializers();

        // Built without a server; onServerStarting attaches it later.
        forgeServerAPI = new ServerAPI("animorph");
        forgeServerAPI.setCompressionEnabled(true);

        // Share this instance with AnimorphBase so init() does not create another one
        super.serverAPI = (NetworkAPI) forgeServerAPI;

        registerServerMessages();

        // Set up the network channel during mod construction.
        forgeServerAPI.getMessagesManager().getChannel();

        // --- Client-side setup (no-op on server) -----------------------------------
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The client-only setup is reached only on the client distribution.
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            AnimorphClientForge.setup(modBus);
        }

        // Register command
        baseCommand = new BaseCommand(this, "animorph");

        // Initialize shared fields
        this.scheduler = new TaskScheduler();

        // Construct and register the public API singleton
        this.morphAPI = new MorphAPI(this);
        // The scheduler and morphAPI exist from construction, before any server starts.
        AnimorphProvider.register(morphAPI);

        // Register this object on the Forge event bus
        MinecraftForge.EVENT_BUS.register(this);
    }

    // -------------------------------------------------------------------------
    // Forge event subscriptions
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // The server is attached to the existing API first. init then finds serverAPI non-null and
        // does not build a second one.
        forgeServerAPI.setServer(event.getServer());
        init(event.getServer());
    }

    @SubscribeEvent
    public void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Forge posts this event in both START and END phases. Ticking only at END advances the
        // scheduler once per server tick. The null check covers any event that arrives before the
        // scheduler is assigned.
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END && scheduler != null) {
            scheduler.tick();
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        baseCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Deferred by 5 on the scheduler. joinListener below runs first, so the model id is
            // resolved before it is sent. Until the ready flag is set inside this task,
            // modelTrackerListener skips this player. The null check covers a task that runs
            // without managers.
            scheduler.runLater(5, () -> {
                if (getPlayersManager() == null) return;
                getPlayersManager().getPlayerState(player).setReadyToReceiveMessages(true);
                // Send the joining player's model and layers.
                getMorphAPI().updateModelPersistent(player);
                getMorphAPI().updateLayers(player);
                // Push every other online player's morph data to the new joiner.
                getTrackingPlayers(player).forEach(other -> {
                    sendMorphState(other, player);
                });
            });
            joinListener(player);
        }
    }

    @SubscribeEvent
    public void onPlayerDisconnect(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            disconnectListener(player);
        }
    }

    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        Entity tracked = event.getTarget();
        // Both listeners run for every tracked entity and ignore anything that is not a player.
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
        // Config files live in an "animorph" folder inside the Forge config directory.
        return FMLPaths.CONFIGDIR.get().resolve("animorph").toFile();
    }

    @Override
    public boolean isPlatformModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public Iterable<ServerPlayer> getTrackingPlayers(ServerPlayer player) {
        MinecraftServer srv = player.getServer();
        // A player with no server gets an empty list instead of an exception.
        if (srv == null) return List.of();
        return srv.getPlayerList().getPlayers().stream()
                .filter(p -> p != player)
                .collect(Collectors.toList());
    }

    @Override
    public IPlayerStatePersistence createPlayerStatePersistence() {
        return new ForgePlayerStatePersistence();
    }

    @Override
    public boolean hasPermission(ServerPlayer player, String node, int opLevel) {
        // node is unused here; only the op level is checked.
        return player.hasPermissions(opLevel);
    }

    @Override
    protected IBundleScanner<ModelsManager> createBundleScanner() {
        return new ForgeBundleScanner();
    }
}
