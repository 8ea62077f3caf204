/*
 * Sets up the mod's client side. One shared instance of each registry and manager lives in a
 * static field, and static getters hand those same objects to the rest of the client code.
 * Initialization registers the client morph API handler and the render layer and Molang query
 * registries at once, but it waits until the client has started before it sets up networking and
 * loads file resources. Message setup registers the common serializers, creates the networking
 * ClientAPI and pairs each named message type with its handler. On disconnect, sockets are closed,
 * textures are cleaned and cached player models are cleared.
 */
package me.calrotia.animorph.client;

import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.ClientMorphAPIHandlerImpl;
import me.calrotia.animorph.client.managers.AnimationsManager;
import me.calrotia.animorph.client.managers.FilesManager;
import me.calrotia.animorph.client.managers.ModelsManager;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.managers.SocketsManager;
import me.calrotia.animorph.client.managers.TexturesManager;
import me.calrotia.animorph.client.messages.ConnectSocketMessage;
import me.calrotia.animorph.client.messages.EmoteMessage;
import me.calrotia.animorph.client.messages.FlyStateMessage;
import me.calrotia.animorph.client.messages.LoadModelMessage;
import me.calrotia.animorph.client.messages.SaveFileMessage;
import me.calrotia.animorph.client.messages.SyncEmoteMessage;
import me.calrotia.animorph.client.messages.SyncModelMessage;
import me.calrotia.animorph.client.messages.UpdateFirstPersonPropertyMessage;
import me.calrotia.animorph.client.messages.UpdateLayerMessage;
import me.calrotia.animorph.client.messages.UpdateModelMessage;
import me.calrotia.animorph.client.messages.UpdateTextPlaceholderMessage;
import me.calrotia.animorph.client.molang.MolangQueriesRegistry;
import me.calrotia.animorph.client.render_layers.RenderLayerRegistry;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.networking.client.ClientAPI;
import me.calrotia.networking.models.MessageType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public class AnimorphClient
    implements ClientModInitializer
{
    /**
     * These are created when the class loads, so each getter returns the same instance for the
     * life of the client, before and after initialization.
     */
    private static final MolangQueriesRegistry molangQueriesRegistry = new MolangQueriesRegistry();
    private static final RenderLayerRegistry renderLayerRegistry = new RenderLayerRegistry();
    private static final AnimationsManager animationsManager = new AnimationsManager();
    private static final ModelsManager modelsManager = new ModelsManager();
    private static final TexturesManager texturesManager = new TexturesManager();
    /**
     * Unlike the other fields this is not final. It stays null until registerMessages runs in the
     * CLIENT_STARTED callback.
     */
    private static ClientAPI clientAPI;
    private static final FilesManager filesManager = new FilesManager();
    private static final PlayersManager playersManager = new PlayersManager();
    private static final SocketsManager socketsManager = new SocketsManager();

    @Override
    public void onInitializeClient()
    {
        // Log a message to the console
        AnimorphCommon.LOGGER.info("Hello Fabric Client!");

        // The morph API implementation is installed before the render layers and Molang queries
        // are registered.
        ClientMorphAPI.register(new ClientMorphAPIHandlerImpl());

        renderLayerRegistry.register();
        molangQueriesRegistry.register();

        // Networking and file loading are deferred until the client has fully started, so neither
        // is ready while onInitializeClient is still running.
        ClientLifecycleEvents.CLIENT_STARTED.register(minecraftClient ->
        {
            // Messages are registered before file resources load within the same callback, so the
            // ClientAPI exists by the time loadFileResources runs.
            registerMessages();
            filesManager.loadFileResources();
        });

        // Runs on each disconnect from a server and tears down per-connection state so the next
        // connection starts empty.
        ClientPlayConnectionEvents.DISCONNECT.register(((clientPlayNetworkHandler, minecraftClient) ->
        {
            socketsManager.close();
            texturesManager.cleanTextures();
            // Clears whatever collection getPlayerModels returns.
            playersManager.getPlayerModels().clear();
        }));
    }

    public static MolangQueriesRegistry getMolangQueriesRegistry()
    {
        return molangQueriesRegistry;
    }

    public static AnimationsManager getAnimationsManager()
    {
        return animationsManager;
    }

    public static ModelsManager getModelsManager()
    {
        return modelsManager;
    }

    public static TexturesManager getTexturesManager()
    {
        return texturesManager;
    }

    /**
     * Called once from the CLIENT_STARTED callback. Each call would build a new ClientAPI and
     * replace the stored one.
     */
    private static void registerMessages()
    {
        // Serializers are registered before the ClientAPI is created and before any message type
        // exists.
        AnimorphCommon.registerSerializers();

        // The channel is named "animorph", and compression is enabled before any type or handler
        // is registered.
        clientAPI = new ClientAPI("animorph");
        clientAPI.setCompressionEnabled(true);

        MessageType emoteMessageType = clientAPI.getTypesManager().registerMessageType("emote");
        // Four types pass true as a second argument: sync_emote, sync_model, update_layer and
        // save_file. The other seven use the one-argument form.
        MessageType syncEmoteMessageType = clientAPI.getTypesManager().registerMessageType("sync_emote", true);
        MessageType modelMessageType = clientAPI.getTypesManager().registerMessageType("update_model");
        MessageType syncModelMessageType = clientAPI.getTypesManager().registerMessageType("sync_model", true);
        MessageType layerMessageType = clientAPI.getTypesManager().registerMessageType("update_layer", true);
        MessageType loadModelMessageType = clientAPI.getTypesManager().registerMessageType("load_model");
        MessageType flyStateMessageType = clientAPI.getTypesManager().registerMessageType("fly_state");
        MessageType textPlaceholderMessageType = clientAPI.getTypesManager().registerMessageType("update_text_placeholder");
        MessageType connectSocketMessageType = clientAPI.getTypesManager().registerMessageType("connect_socket");
        MessageType saveFileMessageType = clientAPI.getTypesManager().registerMessageType("save_file", true);
        MessageType fpPropertyMessageType = clientAPI.getTypesManager().registerMessageType("update_fp_property");

        // Every handler is constructed with the same MessageType it is registered under, so a type
        // must be registered above before its handler can be built here.
        clientAPI.getMessagesManager().registerMessage(syncEmoteMessageType, new SyncEmoteMessage(syncEmoteMessageType));
        clientAPI.getMessagesManager().registerMessage(emoteMessageType, new EmoteMessage(emoteMessageType));
        clientAPI.getMessagesManager().registerMessage(modelMessageType, new UpdateModelMessage(modelMessageType));
        clientAPI.getMessagesManager().registerMessage(syncModelMessageType, new SyncModelMessage(syncModelMessageType));
        clientAPI.getMessagesManager().registerMessage(layerMessageType, new UpdateLayerMessage(layerMessageType));
        clientAPI.getMessagesManager().registerMessage(loadModelMessageType, new LoadModelMessage(loadModelMessageType));
        clientAPI.getMessagesManager().registerMessage(flyStateMessageType, new FlyStateMessage(flyStateMessageType));
        clientAPI.getMessagesManager().registerMessage(textPlaceholderMessageType, new UpdateTextPlaceholderMessage(textPlaceholderMessageType));
        clientAPI.getMessagesManager().registerMessage(connectSocketMessageType, new ConnectSocketMessage(connectSocketMessageType));
        clientAPI.getMessagesManager().registerMessage(saveFileMessageType, new SaveFileMessage(saveFileMessageType));
        clientAPI.getMessagesManager().registerMessage(fpPropertyMessageType, new UpdateFirstPersonPropertyMessage(fpPropertyMessageType));
    }

    /**
     * Returns null if called before the client has started.
     */
    public static ClientAPI getClientAPI()
    {
        return clientAPI;
    }

    public static PlayersManager getPlayersManager()
    {
        return playersManager;
    }

    public static RenderLayerRegistry getRenderLayerRegistry()
    {
        return renderLayerRegistry;
    }

    public static SocketsManager getSocketsManager()
    {
        return socketsManager;
    }
}
