/*
 * Holds the client-side registries, managers, networking API and bone setter in static fields so
 * other client code can reach them through static getters. init must run first, and until it does
 * the manager and registry getters return null. getClientAPI and getBonesSetter likewise return
 * null until setClientAPI and setBonesSetter are called. init stores every manager before asking
 * the platform service to inject voice chat integration, so that step already sees the new values
 * through the getters.
 */
package me.calrotia.animorph.client;

import java.util.Collection;
import java.util.function.BiConsumer;

import me.calrotia.animorph.client.managers.AnimationsManager;
import me.calrotia.animorph.client.managers.FilesManager;
import me.calrotia.animorph.client.managers.ModelsManager;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.managers.SocketsManager;
import me.calrotia.animorph.client.managers.TexturesManager;
import me.calrotia.animorph.client.molang.MolangQueriesRegistry;
import me.calrotia.animorph.client.render_layers.RenderLayerRegistry;
import me.calrotia.animorph.platform.Services;
import me.calrotia.networkingmessages.networking.client.ClientAPI;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimorphClient {

	private static MolangQueriesRegistry molangQueriesRegistry;
	private static RenderLayerRegistry renderLayerRegistry;

	private static AnimationsManager animationsManager;
	private static ModelsManager modelsManager;
	private static TexturesManager texturesManager;
	private static FilesManager filesManager;
	private static PlayersManager playersManager;
	private static SocketsManager socketsManager;

	private static ClientAPI clientAPI;

	/**
	 * Callback that receives an animation controller and a collection of bones; it is set
	 * separately from init and stays null until setBonesSetter runs.
	 */
	private static BiConsumer<AnimationController<?>, Collection<GeoBone>> bonesSetter;

	public static void init(
		MolangQueriesRegistry molangQueriesRegistry,
		RenderLayerRegistry renderLayerRegistry,
		AnimationsManager animationsManager,
		ModelsManager modelsManager,
		TexturesManager texturesManager,
		FilesManager filesManager,
		PlayersManager playersManager,
		SocketsManager socketsManager
	) {
		AnimorphClient.molangQueriesRegistry = molangQueriesRegistry;
		AnimorphClient.renderLayerRegistry = renderLayerRegistry;
		AnimorphClient.animationsManager = animationsManager;
		AnimorphClient.modelsManager = modelsManager;
		AnimorphClient.texturesManager = texturesManager;
		AnimorphClient.filesManager = filesManager;
		AnimorphClient.playersManager = playersManager;
		AnimorphClient.socketsManager = socketsManager;

		Services.PLATFORM.injectVoiceChatIntegration();
	}

	/**
	 * Kept separate from init because the Forge setup builds the API only after init returns;
	 * calling init again leaves this field untouched.
	 */
	public static void setClientAPI(ClientAPI clientAPI) {
		AnimorphClient.clientAPI = clientAPI;
	}

	public static MolangQueriesRegistry getMolangQueriesRegistry() {
		return molangQueriesRegistry;
	}

	public static AnimationsManager getAnimationsManager() {
		return animationsManager;
	}

	public static ModelsManager getModelsManager() {
		return modelsManager;
	}

	public static TexturesManager getTexturesManager() {
		return texturesManager;
	}

	public static ClientAPI getClientAPI() {
		return clientAPI;
	}

	public static PlayersManager getPlayersManager() {
		return playersManager;
	}

	public static RenderLayerRegistry getRenderLayerRegistry() {
		return renderLayerRegistry;
	}

	public static SocketsManager getSocketsManager() {
		return socketsManager;
	}

	public static BiConsumer<AnimationController<?>, Collection<GeoBone>> getBonesSetter() {
		return bonesSetter;
	}

	/**
	 * Replaces any earlier setter; callers of getBonesSetter must handle null until this has run.
	 */
	public static void setBonesSetter(BiConsumer<AnimationController<?>, Collection<GeoBone>> bonesSetter) {
		AnimorphClient.bonesSetter = bonesSetter;
	}
}
