/*
 * Client bootstrap, called from the mod constructor only on a physical client. It keeps one static
 * instance of each client manager and registry, passes them to AnimorphClient, registers the
 * client morph API, the layers, the Molang queries and voice chat, and sets a compressed
 * "animorph" client channel to match the server's. It then subscribes four handlers. Client setup
 * loads file resources and the shader event registers the shaders. On logout, per-server state is
 * released. During world rendering, the render queues are opened at one stage and flushed at later
 * stages.
 */
package me.calrotia.animorph.client;

import java.io.IOException;

import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.ClientMorphAPIHandlerImpl;
import me.calrotia.animorph.client.integrations.voice.VoiceChatIntegration;
import me.calrotia.animorph.client.managers.AnimationsManager;
import me.calrotia.animorph.client.managers.FilesManager;
import me.calrotia.animorph.client.managers.ModelsManager;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.managers.SocketsManager;
import me.calrotia.animorph.client.managers.TexturesManager;
import me.calrotia.animorph.client.molang.MolangQueriesRegistry;
import me.calrotia.animorph.client.render_layers.RenderLayerRegistry;
import me.calrotia.animorph.client.renderer.AnimorphShaders;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;
import me.calrotia.animorph.client.renderer.PolyMeshGlobalQueue;
import me.calrotia.animorph.client.renderer.layers.DeferredLayerQueue;
import me.calrotia.networkingmessages.networking.client.ClientAPI;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@OnlyIn(Dist.CLIENT)
public class AnimorphClientNeoForge {

    /**
     * These static fields are created when the class loads, so setup and every handler share the
     * same instances.
     */
    private static final MolangQueriesRegistry molangQueriesRegistry = new MolangQueriesRegistry();
    private static final RenderLayerRegistry renderLayerRegistry = new RenderLayerRegistry();
    private static final AnimationsManager animationsManager = new AnimationsManager();
    private static final ModelsManager modelsManager = new ModelsManager();
    private static final TexturesManager texturesManager = new TexturesManager();
    private static final FilesManager filesManager = new FilesManager();
    private static final PlayersManager playersManager = new PlayersManager();
    private static final SocketsManager socketsManager = new SocketsManager();

    public static void setup(IEventBus modBus) {
        // The managers are handed to AnimorphClient before the layer and query registries register
        // themselves.
        AnimorphClient.init(
                molangQueriesRegistry,
                renderLayerRegistry,
                animationsManager,
                modelsManager,
                texturesManager,
                filesManager,
                playersManager,
                socketsManager
        );
        ClientMorphAPI.register(new ClientMorphAPIHandlerImpl());
        renderLayerRegistry.register();
        molangQueriesRegistry.register();
        VoiceChatIntegration.init();

        ClientAPI clientAPI = new ClientAPI("animorph");
        clientAPI.setCompressionEnabled(true);
        AnimorphClient.setClientAPI(clientAPI);

        // Mod bus listeners
        modBus.addListener(AnimorphClientNeoForge::onClientSetup);
        modBus.addListener(AnimorphClientNeoForge::onRegisterShaders);

        // Game bus listeners
        NeoForge.EVENT_BUS.addListener(AnimorphClientNeoForge::onPlayerDisconnect);
        NeoForge.EVENT_BUS.addListener(AnimorphClientNeoForge::onRenderLevelStage);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        filesManager.loadFileResources();
    }

    private static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            AnimorphShaders.register(event.getResourceProvider());
        } catch (IOException e) {
            // The handler cannot throw a checked exception, so a failed shader load is rethrown
            // unchecked and stops loading.
            throw new RuntimeException("Failed to register animorph shaders", e);
        }
    }

    private static void onPlayerDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Connection, textures, player models and per-player VBOs are all dropped on logout so the
        // next server starts from empty state.
        socketsManager.close();
        texturesManager.cleanTextures();
        playersManager.getPlayerModels().clear();
        PlayerMorphRenderer.releaseAllPlayerVbos();
    }

    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Both queues are opened after cutout blocks in each frame. Poly meshes are flushed after
        // entities and deferred layers after block entities, so each flush only sees what was
        // queued in the current pass.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            PolyMeshGlobalQueue.beginWorldRenderPass();
            DeferredLayerQueue.beginWorldRenderPass();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            PolyMeshGlobalQueue.flush();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            DeferredLayerQueue.flush();
        }
    }
}
