/*
 * Platform-independent server core of the mod: a subclass supplies the config directory, the
 * mod-loaded check, the player lookup, the persistence and the permission check, then calls init
 * once a server exists. init stores the singleton, builds the network API and registers every
 * message type unless a subclass already set serverAPI, loads the animation, model and texture
 * file sets, creates the managers, lets the bundle scanner add models and then loads all models.
 * Platform event hooks call the listener methods. The join listener picks a starting model and
 * syncs flight, and the disconnect listener saves and drops player state. The tracker listeners
 * replay a tracked player's morph state and flight flags to a new viewer.
 */
package me.calrotia.animorph;

import java.io.File;

import me.calrotia.animorph.api.EmoteType;
import me.calrotia.animorph.api.MorphAPI;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.managers.EmotesManager;
import me.calrotia.animorph.managers.ModelsManager;
import me.calrotia.animorph.managers.PlaceholderManager;
import me.calrotia.animorph.managers.PlayersManager;
import me.calrotia.animorph.managers.PlayersViewManager;
import me.calrotia.animorph.messages.ConnectSocketMessage;
import me.calrotia.animorph.messages.DebugInfoResponseMessage;
import me.calrotia.animorph.messages.EmoteMessage;
import me.calrotia.animorph.messages.FlyStateMessage;
import me.calrotia.animorph.messages.LoadModelMessage;
import me.calrotia.animorph.messages.RequestDebugInfoMessage;
import me.calrotia.animorph.messages.ResetArmModelMessage;
import me.calrotia.animorph.messages.SaveFileMessage;
import me.calrotia.animorph.messages.ShowDebugLogMessage;
import me.calrotia.animorph.messages.ShowDebugReportMessage;
import me.calrotia.animorph.messages.SyncEmoteMessage;
import me.calrotia.animorph.messages.SyncModelMessage;
import me.calrotia.animorph.messages.UpdateFirstPersonPropertyMessage;
import me.calrotia.animorph.messages.UpdateHitboxesMessage;
import me.calrotia.animorph.messages.UpdateLayerMessage;
import me.calrotia.animorph.messages.UpdateModelMessage;
import me.calrotia.animorph.messages.UpdateNametagMessage;
import me.calrotia.animorph.messages.UpdateTextPlaceholderMessage;
import me.calrotia.animorph.models.IPlayerStatePersistence;
import me.calrotia.animorph.models.PlayerStateSync;
import me.calrotia.animorph.scanner.IBundleScanner;
import me.calrotia.animorph.utils.PAPIProviderBase;
import me.calrotia.animorph.utils.schedules.TaskScheduler;
import me.calrotia.networkingmessages.networking.ServerAPI;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.common.NetworkAPI;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.yamlconfig.ConfigFile;
import me.calrotia.yamlconfig.ConfigFiles;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public abstract class AnimorphBase {

    /**
     * Assigned only inside init, so getInstance returns null until the server has started.
     */
    private static AnimorphBase instance;

    /**
     * Set by registerAsPlatform, which can run in a subclass constructor, so isModLoaded can
     * answer before init has assigned instance.
     */
    private static AnimorphBase platformRef;

    protected ConfigFile configFile;

    protected ConfigFiles animationsFile;

    protected ConfigFiles modelsFile;

    protected ConfigFiles texturesFile;

    /**
     * When a subclass assigns this before init, init keeps that object and skips loadServerAPI, so
     * message types are not registered a second time.
     */
    protected NetworkAPI<ServerPlayer, AbstractMessage<?>> serverAPI;

    protected EmotesManager emotesManager;

    protected ModelsManager modelsManager;

    protected PlayersManager playersManager;

    /**
     * Never assigned in this class; sendMorphState calls through it, so a subclass has to set it
     * before any tracking or join event reaches that method.
     */
    protected MorphAPI morphAPI;

    protected PlayersViewManager playersViewManager;

    protected PlaceholderManager placeholderManager;

    /**
     * isPAPIEnabled reports only whether this is non-null; this class never assigns it.
     */
    protected PAPIProviderBase pAPIProviderBase;

    protected File configDir;

    protected MinecraftServer server;

    /**
     * Not created here; the subclass owns its creation and ticking.
     */
    protected TaskScheduler scheduler;

    public static AnimorphBase getInstance() { return instance; }

    public static boolean isModLoaded(String modId) {
        // Prefers the initialized instance and falls back to the platform reference, so the check
        // works both before and after init.
        AnimorphBase ref = instance != null ? instance : platformRef;
        // With neither reference registered, every mod id reads as not loaded.
        if (ref == null) return false;
        return ref.isPlatformModLoaded(modId);
    }

    protected void registerAsPlatform() { platformRef = this; }

    public abstract File getPlatformConfigDir();

    public abstract boolean isPlatformModLoaded(String modId);

    public abstract Iterable<ServerPlayer> getTrackingPlayers(ServerPlayer player);

    public abstract IPlayerStatePersistence createPlayerStatePersistence();

    public abstract boolean hasPermission(ServerPlayer player, String node, int opLevel);

    protected void init(MinecraftServer server) {
        // instance is static, so this assignment replaces any earlier singleton each time init
        // runs.
        this.instance = this;
        this.server = server;

        // Null only when no subclass provided an API; the fallback builds one bound to the given
        // server.
        if (this.serverAPI == null) this.loadServerAPI(server);

        // The directory must be resolved before the config objects below are constructed with it.
        this.configDir = getPlatformConfigDir();
        this.configFile = new ConfigFile(AnimorphCommon.LOGGER, configDir, "config");
        this.animationsFile = new ConfigFiles(AnimorphCommon.LOGGER, configDir, "animations");
        this.modelsFile = new ConfigFiles(AnimorphCommon.LOGGER, configDir, "models");
        this.texturesFile = new ConfigFiles(AnimorphCommon.LOGGER, configDir, "textures");

        // Files are loaded before the managers are built, and each manager receives this base,
        // through whose getters the loaded sets are reachable.
        this.animationsFile.loadFiles();
        this.modelsFile.loadFiles();
        this.texturesFile.loadFiles();

        this.emotesManager = new EmotesManager(this);
        this.modelsManager = new ModelsManager(this);
        this.playersViewManager = new PlayersViewManager();
        this.playersManager = new PlayersManager(this);

        // Let the platform scanner add bundled models before loading them.
        createBundleScanner().scan(this.modelsManager);

        // Runs after the scan, so models the scanner added are part of this load.
        this.modelsManager.load();
    }

    /** Override to provide a pack/bundle scanner for this platform. Defaults to no-op. */
    protected IBundleScanner<ModelsManager> createBundleScanner() {
        // The default scanner ignores the manager it is given, so without an override only the
        // configured model files are loaded.
        return mgr -> {};
    }

    private void loadServerAPI(MinecraftServer server) {
        // Serializers are registered before the API object is created and messages are bound to
        // it.
        AnimorphCommon.registerSerializers();
        // Raw cast to fit the generic field type; the channel is named "animorph".
        this.serverAPI = (NetworkAPI) new ServerAPI(server, "animorph");
        this.serverAPI.setCompressionEnabled(true);
        registerServerMessages();
    }

    /**
     * Works in two passes: each name is first registered as a MessageType, then a message instance
     * built with that type is registered under it. The second argument true is passed only for
     * sync_emote, sync_model, save_file and debug_info_response.
     */
    protected void registerServerMessages() {
        MessageType emoteMessageType = this.serverAPI.getTypesManager().registerMessageType("emote");
        MessageType syncEmoteMessageType = this.serverAPI.getTypesManager().registerMessageType("sync_emote", true);

        MessageType modelMessageType = this.serverAPI.getTypesManager().registerMessageType("update_model");
        MessageType syncModelMessageType = this.serverAPI.getTypesManager().registerMessageType("sync_model", true);

        MessageType layerMessageType = this.serverAPI.getTypesManager().registerMessageType("update_layer");

        MessageType loadModelMessageType = this.serverAPI.getTypesManager().registerMessageType("load_model");
        MessageType flyStateMessageType = this.serverAPI.getTypesManager().registerMessageType("fly_state");
        MessageType textPlaceholderMessageType = this.serverAPI.getTypesManager().registerMessageType("update_text_placeholder");
        MessageType connectSocketMessageType = this.serverAPI.getTypesManager().registerMessageType("connect_socket");
        MessageType saveFileMessageType = this.serverAPI.getTypesManager().registerMessageType("save_file", true);
        MessageType fpPropertyMessageType = this.serverAPI.getTypesManager().registerMessageType("update_fp_property");

        MessageType nametagMessageType = this.serverAPI.getTypesManager().registerMessageType("update_nametag");
        MessageType hitboxesMessageType = this.serverAPI.getTypesManager().registerMessageType("update_hitboxes");

        MessageType requestDebugInfoMessageType = this.serverAPI.getTypesManager().registerMessageType("request_debug_info");
        MessageType debugInfoResponseMessageType = this.serverAPI.getTypesManager().registerMessageType("debug_info_response", true);
        MessageType showDebugReportMessageType = this.serverAPI.getTypesManager().registerMessageType("show_debug_report");
        MessageType showDebugLogMessageType = this.serverAPI.getTypesManager().registerMessageType("show_debug_log");

        MessageType resetArmModelMessageType = this.serverAPI.getTypesManager().registerMessageType("reset_arm_model");

        // Every message is constructed with the same MessageType it is registered under, so a
        // mismatch here would bind a handler to the wrong name.
        this.serverAPI.getMessagesManager().registerMessage(syncEmoteMessageType, new SyncEmoteMessage(syncEmoteMessageType));
        this.serverAPI.getMessagesManager().registerMessage(emoteMessageType, new EmoteMessage(emoteMessageType));

        this.serverAPI.getMessagesManager().registerMessage(modelMessageType, new UpdateModelMessage(modelMessageType));
        this.serverAPI.getMessagesManager().registerMessage(syncModelMessageType, new SyncModelMessage(syncModelMessageType));

        this.serverAPI.getMessagesManager().registerMessage(layerMessageType, new UpdateLayerMessage(layerMessageType));

        this.serverAPI.getMessagesManager().registerMessage(loadModelMessageType, new LoadModelMessage(loadModelMessageType));
        this.serverAPI.getMessagesManager().registerMessage(flyStateMessageType, new FlyStateMessage(flyStateMessageType));
        this.serverAPI.getMessagesManager().registerMessage(textPlaceholderMessageType, new UpdateTextPlaceholderMessage(textPlaceholderMessageType));
        this.serverAPI.getMessagesManager().registerMessage(connectSocketMessageType, new ConnectSocketMessage(connectSocketMessageType));
        this.serverAPI.getMessagesManager().registerMessage(saveFileMessageType, new SaveFileMessage(saveFileMessageType));
        this.serverAPI.getMessagesManager().registerMessage(fpPropertyMessageType, new UpdateFirstPersonPropertyMessage(fpPropertyMessageType));

        this.serverAPI.getMessagesManager().registerMessage(nametagMessageType, new UpdateNametagMessage(nametagMessageType));
        this.serverAPI.getMessagesManager().registerMessage(hitboxesMessageType, new UpdateHitboxesMessage(hitboxesMessageType));

        this.serverAPI.getMessagesManager().registerMessage(requestDebugInfoMessageType, new RequestDebugInfoMessage(requestDebugInfoMessageType));
        this.serverAPI.getMessagesManager().registerMessage(debugInfoResponseMessageType, new DebugInfoResponseMessage(debugInfoResponseMessageType));
        this.serverAPI.getMessagesManager().registerMessage(showDebugReportMessageType, new ShowDebugReportMessage(showDebugReportMessageType));
        this.serverAPI.getMessagesManager().registerMessage(showDebugLogMessageType, new ShowDebugLogMessage(showDebugLogMessageType));

        this.serverAPI.getMessagesManager().registerMessage(resetArmModelMessageType, new ResetArmModelMessage(resetArmModelMessageType));
    }

    public ConfigFile getConfigFile() { return configFile; }
    public ConfigFiles getAnimationsFile() { return animationsFile; }
    public ConfigFiles getModelsFile() { return modelsFile; }
    public ConfigFiles getTexturesFile() { return texturesFile; }
    public EmotesManager getEmotesManager() { return emotesManager; }
    public ModelsManager getModelsManager() { return modelsManager; }
    public PlayersManager getPlayersManager() { return playersManager; }
    public NetworkAPI<ServerPlayer, AbstractMessage<?>> getServerAPI() { return serverAPI; }
    public MorphAPI getMorphAPI() { return morphAPI; }
    public PlayersViewManager getPlayersViewManager() { return playersViewManager; }
    public PlaceholderManager getPlaceholderManager() { return placeholderManager; }
    public File getConfigDir() { return configDir; }
    public MinecraftServer getServer() { return server; }
    public PAPIProviderBase<?, ?> getPAPIProvider() { return pAPIProviderBase; }
    /**
     * True only once a provider object has been assigned.
     */
    public boolean isPAPIEnabled() { return pAPIProviderBase != null; }
    public TaskScheduler getScheduler() { return scheduler; }

    /**
     * Sends the player's own flying and mayfly flags twice: once to the player, then to the
     * clients tracking that player.
     */
    public void syncFlyState(ServerPlayer player) {
        boolean isFlying = player.getAbilities().flying;
        boolean allowFlight = player.getAbilities().mayfly;
        FlyStateMessage message = new FlyStateMessage(player.getUUID(), isFlying, allowFlight);
        getServerAPI().getMessagesManager().sendMessageToClient(player, message);
        getServerAPI().getMessagesManager().sendMessageTrackerToClient(player, message);
    }

    /**
     * Chooses a model only when the stored id is "empty": the state's own resolved default wins,
     * and the join model from the models manager is used only when that also yields "empty" and a
     * join model is set. For example, when the state is "empty", the resolved default is "empty"
     * and the join model is null, the id stays "empty".
     */
    protected void joinListener(ServerPlayer player) {
        PlayerStateSync playerState = getPlayersManager().getPlayerState(player);
        if (playerState.getModelId().equals("empty")) {
            String fallback = playerState.resolveModelOrDefault();
            if (!fallback.equals("empty")) {
                playerState.setModelId(fallback);
            } else if (getModelsManager().getModelOnJoin() != null) {
                playerState.setModelId(getModelsManager().getModelOnJoin());
            }
        }
        // Flight state is synced on every join, whether or not the model changed.
        syncFlyState(player);
    }

    /**
     * Saves the state before removing the player, while the manager still holds it, and clears the
     * viewer entry keyed by the same UUID.
     */
    protected void disconnectListener(ServerPlayer player) {
        getPlayersManager().savePlayerState(player);
        getPlayersViewManager().clearViewer(player.getUUID());
        getPlayersManager().removePlayer(player.getUUID());
    }

    /**
     * Replays morph state when a player starts seeing another entity; non-player entities and
     * players not yet ready are ignored without sending anything.
     */
    protected void modelTrackerListener(Entity trackedEntity, ServerPlayer player) {
        //Make sure entity that is being tracked is a player (could be a donkey or a horse)
        if (!trackedEntity.getType().equals(EntityType.PLAYER)) return;
        // The viewer must be ready to receive messages; otherwise the replay is dropped for this
        // tracking event.
        if (!getPlayersManager().getPlayerState(player).isReadyToReceiveMessages()) return;
        // The PLAYER type check above is what makes this cast hold.
        net.minecraft.server.level.ServerPlayer entityTarget = (net.minecraft.server.level.ServerPlayer)trackedEntity;
        // The tracked player must also be ready, so a player still joining is not replayed to
        // others.
        if (!getPlayersManager().getPlayerState(entityTarget).isReadyToReceiveMessages()) return;

        // Send the tracked player's model, layers and active emote to the new viewer.
        sendMorphState(entityTarget, player);
    }

    /**
     * Replays the target player's model, layers and active emotes to one viewer.
     */
    protected void sendMorphState(ServerPlayer target, ServerPlayer viewer) {
        // Model first, then layers, then the base emote and finally the layer emote, all addressed
        // to the single viewer.
        getMorphAPI().updateModelPersistent(target, viewer);
        getMorphAPI().updateLayers(target, viewer);
        getMorphAPI().playEmote(target, viewer);
        getMorphAPI().playEmote(target, EmoteType.LAYER, viewer);
    }

    /**
     * Unlike the model listener, this one sends without checking either player's readiness flag.
     */
    protected void flyTrackerListener(Entity trackedEntity, ServerPlayer player) {
        //Make sure entity that is being tracked is a player (could be a donkey or a horse)
        if (!trackedEntity.getType().equals(EntityType.PLAYER)) return;
        net.minecraft.server.level.ServerPlayer target = (net.minecraft.server.level.ServerPlayer)trackedEntity;
        boolean flyState = target.getAbilities().flying;
        boolean allowFlight = target.getAbilities().mayfly;
        // Goes only to the viewer and carries the tracked player's UUID, so the client applies the
        // flags to that player.
        getServerAPI().getMessagesManager().sendMessageToClient(player, new FlyStateMessage(target.getUUID(), flyState, allowFlight));
    }
}
