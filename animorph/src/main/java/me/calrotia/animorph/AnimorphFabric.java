/*
 * Adapts the shared Animorph core to the Fabric loader: onInitialize builds the command, task
 * scheduler and MorphAPI, then hooks them into Fabric events. The scheduler is advanced once at
 * the end of every server tick, and init(server) runs on SERVER_STARTING. Connection and
 * entity-tracking events are forwarded to handlers inherited from AnimorphBase. When a client
 * registers the emote channel, its morph state is pushed after a short delay. Player states are
 * saved when the server stops.
 */
package me.calrotia.animorph;

import java.io.File;

import me.calrotia.animorph.api.AnimorphProvider;
import me.calrotia.animorph.api.MorphAPI;
import me.calrotia.animorph.commands.BaseCommand;
import me.calrotia.animorph.managers.ModelsManager;
import me.calrotia.animorph.managers.PlaceholderManager;
import me.calrotia.animorph.models.FabricPlayerStatePersistence;
import me.calrotia.animorph.models.IPlayerStatePersistence;
import me.calrotia.animorph.scanner.FabricBundleScanner;
import me.calrotia.animorph.scanner.IBundleScanner;
import me.calrotia.animorph.utils.PAPIProvider;
import me.calrotia.animorph.utils.schedules.TaskScheduler;
import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.S2CPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class AnimorphFabric extends AnimorphBase implements ModInitializer {

    private BaseCommand baseCommand;

    @Override
    public void onInitialize() {
        registerAsPlatform();

        this.baseCommand = new BaseCommand(this, "animorph");
        this.scheduler = new TaskScheduler();
        this.morphAPI = new MorphAPI(this);

        // Publishes the API instance just built, so morphAPI must be assigned before this call.
        AnimorphProvider.register(morphAPI);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> baseCommand.register(dispatcher));
        // Each END_SERVER_TICK advances the scheduler once, which drives the runLater delay used
        // further down.
        ServerTickEvents.END_SERVER_TICK.register(server -> scheduler.tick());

        if (isPlatformModLoaded("placeholder-api")) {
            // The provider is created at mod load, while the PlaceholderManager below waits until
            // init(server) has run on server start.
            this.pAPIProviderBase = new PAPIProvider(this);
        }

        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            init(server);
            if (isPlatformModLoaded("placeholder-api")) {
                this.placeholderManager = new PlaceholderManager(this);
            }
        });

        registerListeners();
    }

    // -------------------------------------------------------------------------
    // Platform implementations
    // -------------------------------------------------------------------------

    @Override
    public File getPlatformConfigDir() {
        // Resolves to an "animorph" folder inside the Fabric config directory.
        return FabricLoader.getInstance().getConfigDir().resolve("animorph").toFile();
    }

    @Override
    public boolean isPlatformModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Iterable<ServerPlayer> getTrackingPlayers(ServerPlayer player) {
        return PlayerLookup.tracking(player);
    }

    @Override
    public IPlayerStatePersistence createPlayerStatePersistence() {
        return new FabricPlayerStatePersistence();
    }

    @Override
    public boolean hasPermission(ServerPlayer player, String permission, int defaultOpLevel) {
        // The permissions API falls back to requiring op level defaultOpLevel when no permission
        // provider decides the node.
        return Permissions.check(player, permission, defaultOpLevel);
    }

    @Override
    protected IBundleScanner<ModelsManager> createBundleScanner() {
        return new FabricBundleScanner();
    }

    // -------------------------------------------------------------------------
    // Event listeners
    // -------------------------------------------------------------------------

    public void registerListeners() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joinListener(handler.player));

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> disconnectListener(handler.player));

        // Runs both tracking handlers in order, each time a player starts tracking an entity.
        EntityTrackingEvents.START_TRACKING.register((trackedEntity, player) -> {
            modelTrackerListener(trackedEntity, player);
            flyTrackerListener(trackedEntity, player);
        });

        S2CPlayChannelEvents.REGISTER.register((handler, sender, server, channels) -> {
            // Reacts only when the client's newly registered channels include animorph:emote.
            if (!channels.contains(ResourceLocation.parse("animorph:emote"))) return;
            ServerPlayer player = handler.player;
            // A player already marked ready is skipped, so repeated channel registrations do not
            // resend state.
            if (getPlayersManager().getPlayerState(player).isReadyToReceiveMessages()) return;
            // After 5 scheduler units, marks the player ready, refreshes the persistent model and
            // layers, then sends this player's morph state to every player currently tracking
            // them.
            scheduler.runLater(5, () -> {
                getPlayersManager().getPlayerState(player).setReadyToReceiveMessages(true);
                getMorphAPI().updateModelPersistent(player);
                getMorphAPI().updateLayers(player);
                for (ServerPlayer trackingPlayer : PlayerLookup.tracking(player)) {
                    sendMorphState(trackingPlayer, player);
                }
            });
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Saving is skipped when no players manager exists.
            if (getPlayersManager() != null) {
                getPlayersManager().savePlayerStates();
            }
        });
    }
}
