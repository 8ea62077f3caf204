/*
 * Wires the mod into the Forge client. One static instance of each registry and manager is created
 * with the class and handed to AnimorphClient, and then event listeners are attached. Mod-bus
 * listeners load file resources at client setup, install the wide and slim player renderers and
 * register shaders. Forge-bus listeners reset per-server state on logout and drive the render
 * queues across each world frame. setup must be called once, with the mod event bus, before those
 * events fire.
 */
package me.calrotia.animorph.client;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.ClientMorphAPIHandlerImpl;
import me.calrotia.animorph.client.integrations.voice.VoiceChatIntegration;
import me.calrotia.animorph.client.interfaces.IEntityRendererDispatcher;
import me.calrotia.animorph.client.managers.AnimationsManager;
import me.calrotia.animorph.client.managers.FilesManager;
import me.calrotia.animorph.client.managers.ModelsManager;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.managers.SocketsManager;
import me.calrotia.animorph.client.managers.TexturesManager;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.molang.MolangQueriesRegistry;
import me.calrotia.animorph.client.render_layers.RenderLayerRegistry;
import me.calrotia.animorph.client.renderer.AnimorphShaders;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;
import me.calrotia.animorph.client.renderer.PolyMeshGlobalQueue;
import me.calrotia.animorph.client.renderer.layers.DeferredLayerQueue;
import me.calrotia.networkingmessages.networking.client.ClientAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@OnlyIn(Dist.CLIENT)
public class AnimorphClientForge {

    private static final MolangQueriesRegistry molangQueriesRegistry = new MolangQueriesRegistry();
    private static final RenderLayerRegistry renderLayerRegistry = new RenderLayerRegistry();

    private static final AnimationsManager animationsManager = new AnimationsManager();
    private static final ModelsManager modelsManager = new ModelsManager();
    private static final TexturesManager texturesManager = new TexturesManager();
    private static final FilesManager filesManager = new FilesManager();
    private static final PlayersManager playersManager = new PlayersManager();
    private static final SocketsManager socketsManager = new SocketsManager();

    public static void setup(IEventBus modBus) {
        // Runs first so the static getters return these instances before anything else in setup
        // executes.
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

        // Network client for the "animorph" channel, with compression switched on before it is
        // published through AnimorphClient.setClientAPI.
        ClientAPI clientAPI = new ClientAPI("animorph");
        clientAPI.setCompressionEnabled(true);
        AnimorphClient.setClientAPI(clientAPI);

        // Listeners are method references to private static methods, so no instance of this class
        // is needed.
        modBus.addListener(AnimorphClientForge::onClientSetup);
        modBus.addListener(AnimorphClientForge::onAddEntityRenderers);
        modBus.addListener(AnimorphClientForge::onRegisterShaders);

        MinecraftForge.EVENT_BUS.addListener(AnimorphClientForge::onPlayerDisconnect);
        MinecraftForge.EVENT_BUS.addListener(AnimorphClientForge::onRenderLevelStage);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        filesManager.loadFileResources();
    }

    private static void onAddEntityRenderers(final EntityRenderersEvent.AddLayers event) {
        final EntityRendererProvider.Context ctx = event.getContext();

        // One renderer per skin model, each with its own PlayerMorphModel; the boolean is true
        // only for the slim variant, and ImmutableMap.of keeps the map fixed once handed to the
        // dispatcher.
        final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> renderers = ImmutableMap.of(
            PlayerSkin.Model.WIDE, new PlayerMorphRenderer(ctx, new PlayerMorphModel(), false),
            PlayerSkin.Model.SLIM, new PlayerMorphRenderer(ctx, new PlayerMorphModel(), true)
        );

        ((IEntityRendererDispatcher) Minecraft.getInstance().getEntityRenderDispatcher()).animorph$setCustomModelRenderers(renderers);
    }

    private static void onRegisterShaders(final RegisterShadersEvent event) {
        try {
            AnimorphShaders.register(event.getResourceProvider());
        } catch (IOException e) {
            // An I/O failure while loading shader resources is rethrown unchecked, so it escapes
            // the event handler instead of leaving the shaders silently unregistered.
            throw new RuntimeException("Failed to register animorph shaders", e);
        }
    }

    /**
     * Drops every piece of per-server state so the next connection starts from empty sockets,
     * textures, player models and player vertex buffers.
     */
    private static void onPlayerDisconnect(final ClientPlayerNetworkEvent.LoggingOut event) {
        socketsManager.close();
        texturesManager.cleanTextures();
        // The map is cleared in place rather than replaced, so anything holding the same map sees
        // it empty.
        playersManager.getPlayerModels().clear();
        PlayerMorphRenderer.releaseAllPlayerVbos();
    }

    /**
     * Forge fires AFTER_CUTOUT_BLOCKS, AFTER_ENTITIES and AFTER_BLOCK_ENTITIES in that order
     * within a frame. Both queues are therefore reset before entities render, and the poly mesh
     * queue is drawn once the entity stage is over. Deferred layers are drawn later, after block
     * entities.
     */
    private static void onRenderLevelStage(RenderLevelStageEvent event) {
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
