/*
 * Runs the plugin's startup and shutdown and holds the shared objects that every other part
 * reaches through this instance. Loading sets up the command framework and registers the base
 * command. Enabling registers the networking message types and their handlers, then the event
 * listeners, the config files, the managers, the public MorphAPI and, if PlaceholderAPI is
 * enabled, the placeholder support; it ends by scanning bundles into the models manager and
 * loading models. Disabling unregisters the command, saves player states and cancels the plugin's
 * scheduled tasks. The getters return null for anything whose setup step has not run yet.
 */
package me.calrotia.animorph;

import me.calrotia.animorph.api.AnimorphProvider;
import me.calrotia.animorph.api.MorphAPI;
import me.calrotia.animorph.commands.MainCommand;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.config.ConfigFile;
import me.calrotia.animorph.config.ConfigFiles;
import me.calrotia.animorph.libs.commandapi.CommandAPI;
import me.calrotia.animorph.libs.commandapi.CommandAPIBukkitConfig;
import me.calrotia.animorph.listeners.FlyListener;
import me.calrotia.animorph.listeners.PlayerConnectionListener;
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
import me.calrotia.animorph.providers.TrackerPacketEventListener;
import me.calrotia.animorph.scanner.BukkitBundleScanner;
import me.calrotia.animorph.utils.PAPIProvider;
import me.calrotia.networkingmessages.networking.ServerAPI;
import me.calrotia.networkingmessages.networking.common.MessageType;

import org.bukkit.plugin.java.JavaPlugin;

public class Animorph extends JavaPlugin {

    private ConfigFile configFile;
    /**
     * The three multi-file configs are created in onEnable by name, so all three are null during
     * onLoad.
     */
    private ConfigFiles animationsFile;
    private ConfigFiles modelsFile;
    private ConfigFiles texturesFile;

    /**
     * Built in loadServerAPI, which is the first step of onEnable.
     */
    private ServerAPI serverAPI;

    private MainCommand mainCommand;

    private EmotesManager emotesManager;
    private ModelsManager modelsManager;
    private PlayersManager playersManager;

    private MorphAPI morphAPI;
    private PlayersViewManager playersViewManager;
    private PlaceholderManager placeholderManager;
    /**
     * Stays null, like placeholderManager, when PlaceholderAPI is not enabled at startup;
     * isPAPIEnabled tests this field.
     */
    private PAPIProvider pAPIProvider;

    /**
     * Bootstrap the command framework and register the base command.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        // CommandAPI.onLoad runs in the load phase, before the base command below is registered;
        // verboseOutput(true) makes the framework log its steps.
        CommandAPI.onLoad(new CommandAPIBukkitConfig(this).verboseOutput(true));

        // The command is created and registered here in onLoad, not in onEnable, so it exists
        // before any of the managers do.
        this.mainCommand = new MainCommand(this);
        this.mainCommand.registerBaseCommand();
    }

    public void onEnable() {
        // Message types and handlers are registered before listeners, configs or managers exist.
        loadServerAPI();

        // Listeners get this plugin and are registered before the config files and managers are
        // created, so until the lines below run they would see null from the getters.
        registerListeners();

        configFile = new ConfigFile(this, "config");

        animationsFile = new ConfigFiles(this, "animations");
        modelsFile = new ConfigFiles(this, "models");
        texturesFile = new ConfigFiles(this, "textures");

        emotesManager = new EmotesManager(this);
        modelsManager = new ModelsManager(this);
        playersViewManager = new PlayersViewManager();
        playersManager = new PlayersManager();

        // Goes through the overridable factory so a subclass can supply its own MorphAPI; it is
        // published to AnimorphProvider only after every manager above is built.
        morphAPI = createMorphAPI();
        AnimorphProvider.register(this.morphAPI);

        // Placeholder API
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            this.pAPIProvider = new PAPIProvider(this);

            this.placeholderManager = new PlaceholderManager(this);
        }

        // Scanning runs before load, so whatever the scanner passes to modelsManager is already
        // there when load runs.
        new BukkitBundleScanner().scan(modelsManager);
        modelsManager.load();
    }

    /**
     * Silences IDE warnings about calls marked as unstable API.
     */
    @SuppressWarnings("UnstableApiUsage")
    public void onDisable() {
        // The null check covers a start where onLoad never reached the command setup.
        if (mainCommand != null) {
            mainCommand.unregisterBaseCommand();
        }

        // Player states are saved before the plugin's tasks are cancelled.
        playersManager.savePlayerStates();

        // Cancels every scheduler task owned by this plugin.
        this.getServer().getScheduler().cancelTasks(this);
    }

    // Init listeners (Bukkit Events)
    protected void registerListeners() {
        // Both Bukkit listeners are registered against this plugin, so Bukkit drops them when it
        // disables it.
        getServer().getPluginManager().registerEvents(new PlayerConnectionListener(this), this);
        getServer().getPluginManager().registerEvents(new FlyListener(this), this);

        // Packet tracker hooks are registered through a protected method that a subclass may
        // override.
        registerTrackerListeners();
    }

    // API Creation
    protected MorphAPI createMorphAPI() {
        return new MorphAPI(this);
    }

    protected void registerTrackerListeners() {
        // The instance is not kept; any hooking it does must happen inside its constructor.
        new TrackerPacketEventListener(this);
        getServer().getLogger().info("Tracker events with PacketEvents enabled");
    }

    /**
     * Common config files.
     */

    // Animations
    public ConfigFiles getAnimationsFile() {
        return animationsFile;
    }

    // Models
    public ConfigFiles getModelsFile() {
        return modelsFile;
    }

    // Textures
    public ConfigFiles getTexturesFile() {
        return texturesFile;
    }

    /**
     * Server API
     */
    private void loadServerAPI() {
        // Serializers are registered before the ServerAPI and any message type exist.
        AnimorphCommon.registerSerializers();

        // Every message type and handler below belongs to this one ServerAPI on the "animorph"
        // channel, with compression turned on for it.
        serverAPI = new ServerAPI(this, "animorph");
        serverAPI.setCompressionEnabled(true);

        MessageType emoteMessageType = serverAPI.getTypesManager().registerMessageType("emote");
        // Only sync_emote, sync_model, save_file and debug_info_response pass true as the second
        // argument; every other type uses the one-argument form.
        MessageType syncEmoteMessageType = serverAPI.getTypesManager().registerMessageType("sync_emote", true);
        MessageType modelMessageType = serverAPI.getTypesManager().registerMessageType("update_model");
        MessageType syncModelMessageType = serverAPI.getTypesManager().registerMessageType("sync_model", true);
        MessageType layerMessageType = serverAPI.getTypesManager().registerMessageType("update_layer");
        MessageType loadModelMessageType = serverAPI.getTypesManager().registerMessageType("load_model");
        MessageType flyStateMessageType = serverAPI.getTypesManager().registerMessageType("fly_state");
        MessageType textPlaceholderMessageType = serverAPI.getTypesManager().registerMessageType("update_text_placeholder");
        MessageType connectSocketMessageType = serverAPI.getTypesManager().registerMessageType("connect_socket");
        MessageType saveFileMessageType = serverAPI.getTypesManager().registerMessageType("save_file", true);
        MessageType fpPropertyMessageType = serverAPI.getTypesManager().registerMessageType("update_fp_property");
        MessageType nametagMessageType = serverAPI.getTypesManager().registerMessageType("update_nametag");
        MessageType hitboxesMessageType = serverAPI.getTypesManager().registerMessageType("update_hitboxes");
        MessageType requestDebugInfoMessageType = serverAPI.getTypesManager().registerMessageType("request_debug_info");
        MessageType debugInfoResponseMessageType = serverAPI.getTypesManager().registerMessageType("debug_info_response", true);
        MessageType showDebugReportMessageType = serverAPI.getTypesManager().registerMessageType("show_debug_report");
        MessageType showDebugLogMessageType = serverAPI.getTypesManager().registerMessageType("show_debug_log");

        // Each handler is built with the plugin and the same MessageType it is registered under,
        // so adding a message means registering its type above and then pairing a handler with
        // that type here.
        serverAPI.getMessagesManager().registerMessage(syncEmoteMessageType, new SyncEmoteMessage(this, syncEmoteMessageType));
        serverAPI.getMessagesManager().registerMessage(emoteMessageType, new EmoteMessage(this, emoteMessageType));
        serverAPI.getMessagesManager().registerMessage(modelMessageType, new UpdateModelMessage(this, modelMessageType));
        serverAPI.getMessagesManager().registerMessage(syncModelMessageType, new SyncModelMessage(this, syncModelMessageType));
        serverAPI.getMessagesManager().registerMessage(layerMessageType, new UpdateLayerMessage(this, layerMessageType));
        serverAPI.getMessagesManager().registerMessage(loadModelMessageType, new LoadModelMessage(this, loadModelMessageType));
        serverAPI.getMessagesManager().registerMessage(flyStateMessageType, new FlyStateMessage(this, flyStateMessageType));
        serverAPI.getMessagesManager().registerMessage(textPlaceholderMessageType, new UpdateTextPlaceholderMessage(this, textPlaceholderMessageType));
        serverAPI.getMessagesManager().registerMessage(connectSocketMessageType, new ConnectSocketMessage(this, connectSocketMessageType));
        serverAPI.getMessagesManager().registerMessage(saveFileMessageType, new SaveFileMessage(this, saveFileMessageType));
        serverAPI.getMessagesManager().registerMessage(fpPropertyMessageType, new UpdateFirstPersonPropertyMessage(this, fpPropertyMessageType));
        serverAPI.getMessagesManager().registerMessage(nametagMessageType, new UpdateNametagMessage(this, nametagMessageType));
        serverAPI.getMessagesManager().registerMessage(hitboxesMessageType, new UpdateHitboxesMessage(this, hitboxesMessageType));
        serverAPI.getMessagesManager().registerMessage(requestDebugInfoMessageType, new RequestDebugInfoMessage(this, requestDebugInfoMessageType));
        serverAPI.getMessagesManager().registerMessage(debugInfoResponseMessageType, new DebugInfoResponseMessage(this, debugInfoResponseMessageType));
        serverAPI.getMessagesManager().registerMessage(showDebugReportMessageType, new ShowDebugReportMessage(this, showDebugReportMessageType));
        serverAPI.getMessagesManager().registerMessage(showDebugLogMessageType, new ShowDebugLogMessage(this, showDebugLogMessageType));
    }

    // Getters

    public ConfigFile getConfigFile() {
        return configFile;
    }

    public EmotesManager getEmotesManager() {
        return emotesManager;
    }

    public ModelsManager getModelsManager() {
        return modelsManager;
    }

    public PlayersManager getPlayersManager() {
        return playersManager;
    }

    public ServerAPI getServerAPI() {
        return serverAPI;
    }

    public MorphAPI getMorphAPI() {
        return morphAPI;
    }

    public PlayersViewManager getPlayersViewManager() {
        return playersViewManager;
    }

    /**
     * Returns null when PlaceholderAPI was not enabled at startup, so callers should check
     * isPAPIEnabled first.
     */
    public PlaceholderManager getPlaceholderManager() {
        return placeholderManager;
    }

    public PAPIProvider getpAPIProvider() {
        return pAPIProvider;
    }

    /**
     * True only when onEnable found PlaceholderAPI enabled and created the provider; it stays
     * false before onEnable runs.
     */
    public boolean isPAPIEnabled() {
        return pAPIProvider != null;
    }

}
