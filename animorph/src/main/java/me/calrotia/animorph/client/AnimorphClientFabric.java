/*
 * Wires up the client side of the morph system and hooks it into Fabric's client events. A single
 * instance of each manager and registry is created in static fields and handed to AnimorphClient,
 * so the event handlers below act on the same state the rest of the client reads. Once the client
 * has started, the network channel and its message types are registered and file resources are
 * loaded. On disconnect, sockets, textures, player models and player VBOs are released. Shader
 * registration and the world-render hooks open and flush the two global render queues in each
 * frame.
 */
package me.calrotia.animorph.client;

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
import me.calrotia.animorph.client.utils.ExternalUtilsFabric;
import me.calrotia.animorph.common.AnimorphCommon;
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
import me.calrotia.networkingmessages.networking.client.ClientAPI;
import me.calrotia.networkingmessages.networking.common.MessageType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.resources.ResourceLocation;

public class AnimorphClientFabric implements ClientModInitializer {
	/**
	 * One instance of each manager and registry exists for the life of the client process. They
	 * are static and final, so the lambdas registered in onInitializeClient can use them directly
	 * without reaching back through AnimorphClient.
	 */
	private static final MolangQueriesRegistry molangQueriesRegistry = new MolangQueriesRegistry();
	private static final RenderLayerRegistry renderLayerRegistry = new RenderLayerRegistry();
	private static final AnimationsManager animationsManager = new AnimationsManager();
	private static final ModelsManager modelsManager = new ModelsManager();
	private static final TexturesManager texturesManager = new TexturesManager();
	private static final FilesManager filesManager = new FilesManager();
	private static final PlayersManager playersManager = new PlayersManager();
	private static final SocketsManager socketsManager = new SocketsManager();

	@Override
	public void onInitializeClient() {
		// The same field instances are passed in here that the disconnect handler clears later.
		// Because both paths hold the same objects, clearing playersManager's models is seen by
		// any code that gets the manager from AnimorphClient.
		AnimorphClient.init(molangQueriesRegistry, renderLayerRegistry, animationsManager, modelsManager, texturesManager, filesManager, playersManager, socketsManager);
		AnimorphClient.setBonesSetter(ExternalUtilsFabric::setBonesWhichHasLocators);
		// Registers the handler implementation that ClientMorphAPI will use for API calls made on
		// the client.
		ClientMorphAPI.register(new ClientMorphAPIHandlerImpl());

		// The render-layer and Molang-query registries fill their entries now, during mod
		// initialisation. This happens before any world render event can fire.
		renderLayerRegistry.register();
		molangQueriesRegistry.register();
		VoiceChatIntegration.init();

		// Message registration and file loading wait until CLIENT_STARTED rather than running
		// during initialisation. Inside the lambda, the ClientAPI is built and stored before
		// loadFileResources runs.
		ClientLifecycleEvents.CLIENT_STARTED.register(minecraftClient -> {
			registerMessages();
			filesManager.loadFileResources();
		});

		// This resets all per-connection state, so models, textures and VBOs from one server are
		// not shown on the next. The player-model collection is emptied in place rather than
		// replaced, so anything that already holds a reference to it also sees it empty.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, minecraftClient) -> {
			socketsManager.close();
			texturesManager.cleanTextures();
			playersManager.getPlayerModels().clear();
			PlayerMorphRenderer.releaseAllPlayerVbos();
		});

		// Registers two core shaders in the animorph namespace, one plain and one skinned, and
		// both use the NEW_ENTITY vertex layout. Fabric passes each loaded program to its
		// callback, and AnimorphShaders keeps it for later draws.
		CoreShaderRegistrationCallback.EVENT.register(context -> {
			context.register(ResourceLocation.fromNamespaceAndPath("animorph", "entity_poly_mesh"), DefaultVertexFormat.NEW_ENTITY, AnimorphShaders::setShader);
			context.register(ResourceLocation.fromNamespaceAndPath("animorph", "entity_skinned_poly_mesh"), DefaultVertexFormat.NEW_ENTITY, AnimorphShaders::setSkinnedShader);
		});

		// Pipeline lifecycle:
		//   BEFORE_ENTITIES — a new render pass starts on both global queues.
		//   AFTER_ENTITIES  — flush the poly-mesh queue.
		//   BEFORE_DEBUG_RENDER — flush the deferred layer queue.
		WorldRenderEvents.BEFORE_ENTITIES.register(ctx -> {
			// Both queues are reset before any entity is drawn. This ensures that entity renderers
			// in the current frame add to a fresh pass instead of adding to draws left over from
			// the previous frame.
			PolyMeshGlobalQueue.beginWorldRenderPass();
			DeferredLayerQueue.beginWorldRenderPass();
		});
		WorldRenderEvents.AFTER_ENTITIES.register(ctx -> PolyMeshGlobalQueue.flush());
		// The deferred layer queue is flushed later than the poly-mesh queue. Its draws are
		// therefore issued after every entity and after the poly meshes flushed at AFTER_ENTITIES.
		WorldRenderEvents.BEFORE_DEBUG_RENDER.register(ctx -> DeferredLayerQueue.flush());
	}

	/**
	 * This runs from the CLIENT_STARTED handler. The shared serializers are registered first,
	 * before any message object below is created.
	 */
	private static void registerMessages() {
		AnimorphCommon.registerSerializers();

		// Every message type below is registered on this "animorph" ClientAPI, with compression
		// turned on. The instance is then published through AnimorphClient, which gives other
		// client code access to it.
		ClientAPI clientAPI = new ClientAPI("animorph");
		clientAPI.setCompressionEnabled(true);
		AnimorphClient.setClientAPI(clientAPI);

		// Each call registers a type by its string name and returns the MessageType handle used
		// below. Some calls pass true as a second argument and the rest use the one-argument form.
		// Note that playerMorphMessageType holds the "sync_emote" type, while syncMorphMessageType
		// holds "sync_model".
		MessageType emoteMessageType = clientAPI.getTypesManager().registerMessageType("emote");
		MessageType playerMorphMessageType = clientAPI.getTypesManager().registerMessageType("sync_emote", true);
		MessageType updateModelMessageType = clientAPI.getTypesManager().registerMessageType("update_model");
		MessageType syncMorphMessageType = clientAPI.getTypesManager().registerMessageType("sync_model", true);
		MessageType updateLayerMessageType = clientAPI.getTypesManager().registerMessageType("update_layer", true);
		MessageType loadModelMessageType = clientAPI.getTypesManager().registerMessageType("load_model");
		MessageType flyStateMessageType = clientAPI.getTypesManager().registerMessageType("fly_state");
		MessageType updateTextPlaceholderMessageType = clientAPI.getTypesManager().registerMessageType("update_text_placeholder");
		MessageType connectSocketMessageType = clientAPI.getTypesManager().registerMessageType("connect_socket");
		MessageType saveFileMessageType = clientAPI.getTypesManager().registerMessageType("save_file", true);
		MessageType fpPropertyMessageType = clientAPI.getTypesManager().registerMessageType("update_fp_property");
		MessageType nametagMessageType = clientAPI.getTypesManager().registerMessageType("update_nametag");
		MessageType hitboxesMessageType = clientAPI.getTypesManager().registerMessageType("update_hitboxes");
		MessageType requestDebugInfoMt = clientAPI.getTypesManager().registerMessageType("request_debug_info");
		MessageType debugInfoResponseMt = clientAPI.getTypesManager().registerMessageType("debug_info_response", true);
		MessageType showDebugReportMt = clientAPI.getTypesManager().registerMessageType("show_debug_report", true);
		MessageType showDebugLogMt = clientAPI.getTypesManager().registerMessageType("show_debug_log", true);
		MessageType resetArmModelMt = clientAPI.getTypesManager().registerMessageType("reset_arm_model");

		// Each message is constructed with the same MessageType it is registered under, so each
		// type is paired with its own message class. Registration here is not in the same order as
		// the type list above, so any new message must be paired by its variable, not by its
		// position.
		clientAPI.getMessagesManager().registerMessage(playerMorphMessageType, new SyncEmoteMessage(playerMorphMessageType));
		clientAPI.getMessagesManager().registerMessage(emoteMessageType, new EmoteMessage(emoteMessageType));
		clientAPI.getMessagesManager().registerMessage(updateModelMessageType, new UpdateModelMessage(updateModelMessageType));
		clientAPI.getMessagesManager().registerMessage(syncMorphMessageType, new SyncModelMessage(syncMorphMessageType));
		clientAPI.getMessagesManager().registerMessage(updateLayerMessageType, new UpdateLayerMessage(updateLayerMessageType));
		clientAPI.getMessagesManager().registerMessage(loadModelMessageType, new LoadModelMessage(loadModelMessageType));
		clientAPI.getMessagesManager().registerMessage(flyStateMessageType, new FlyStateMessage(flyStateMessageType));
		clientAPI.getMessagesManager().registerMessage(updateTextPlaceholderMessageType, new UpdateTextPlaceholderMessage(updateTextPlaceholderMessageType));
		clientAPI.getMessagesManager().registerMessage(connectSocketMessageType, new ConnectSocketMessage(connectSocketMessageType));
		clientAPI.getMessagesManager().registerMessage(saveFileMessageType, new SaveFileMessage(saveFileMessageType));
		clientAPI.getMessagesManager().registerMessage(fpPropertyMessageType, new UpdateFirstPersonPropertyMessage(fpPropertyMessageType));
		clientAPI.getMessagesManager().registerMessage(nametagMessageType, new UpdateNametagMessage(nametagMessageType));
		clientAPI.getMessagesManager().registerMessage(hitboxesMessageType, new UpdateHitboxesMessage(hitboxesMessageType));
		clientAPI.getMessagesManager().registerMessage(requestDebugInfoMt, new RequestDebugInfoMessage(requestDebugInfoMt));
		clientAPI.getMessagesManager().registerMessage(debugInfoResponseMt, new DebugInfoResponseMessage(debugInfoResponseMt));
		clientAPI.getMessagesManager().registerMessage(showDebugReportMt, new ShowDebugReportMessage(showDebugReportMt));
		clientAPI.getMessagesManager().registerMessage(showDebugLogMt, new ShowDebugLogMessage(showDebugLogMt));
		clientAPI.getMessagesManager().registerMessage(resetArmModelMt, new ResetArmModelMessage(resetArmModelMt));
	}
}
