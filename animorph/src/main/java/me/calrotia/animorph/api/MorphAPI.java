/*
 * Server-side handling of morph requests for a ServerPlayer. Each call reads or changes the
 * PlayerStateSync that the players manager keeps for that player, looks up models and emotes in
 * their managers, fires a cancellable event on the shared event bus, and sends messages to
 * clients. In the model, emote and layer-toggle paths, an empty viewers list changes stored state,
 * fires events and tells the player and its trackers. A non-empty list only replays the current
 * state to those viewers. The string "empty" marks no model or no emote. Content is sent once per
 * viewer, tracked by the players view manager.
 */
package me.calrotia.animorph.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.api.event.AnimorphEventBus;
import me.calrotia.animorph.api.event.EmotePlayEvent;
import me.calrotia.animorph.api.event.EmoteStopEvent;
import me.calrotia.animorph.api.event.FirstPersonPropertyUpdateEvent;
import me.calrotia.animorph.api.event.HitboxUpdateEvent;
import me.calrotia.animorph.api.event.LayerUpdateEvent;
import me.calrotia.animorph.api.event.ModelUpdateEvent;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.animorph.messages.EmoteMessage;
import me.calrotia.animorph.messages.LoadModelMessage;
import me.calrotia.animorph.messages.UpdateFirstPersonPropertyMessage;
import me.calrotia.animorph.messages.UpdateHitboxesMessage;
import me.calrotia.animorph.messages.UpdateLayerMessage;
import me.calrotia.animorph.messages.UpdateModelMessage;
import me.calrotia.animorph.messages.UpdateNametagMessage;
import me.calrotia.animorph.messages.UpdateTextPlaceholderMessage;
import me.calrotia.animorph.models.LayerState;
import me.calrotia.animorph.models.PlayerStateSync;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no per-player data itself. Every per-player value lives in the PlayerStateSync returned by
 * the players manager, so these methods can be called in any order for any player.
 */
public class MorphAPI implements IMorphAPI<ServerPlayer> {

    private final AnimorphBase mod;
    /**
     * One bus per API instance, handed out by getEventBus. Each fire returns the event, and its
     * cancelled flag is checked before any state is written, so a listener can veto a change.
     */
    private final AnimorphEventBus eventBus = new AnimorphEventBus();

    public MorphAPI(AnimorphBase mod) {
        this.mod = mod;
    }


    @Override
    public AnimorphEventBus getEventBus() {
        return eventBus;
    }

    /**
     * Stores and logs only when the value differs from the stored one, but always sends. It stores
     * even when viewers are given. For example, with "a" stored and "a" passed, nothing is written
     * or logged, yet the parsed value still goes out. With no viewers it goes to the player and
     * its trackers; otherwise only to each viewer.
     */
    @Override
    public void updateTextPlaceholder(ServerPlayer player, String placeholder, String value, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);

        String placeholderValue = playerState.getTextBonesPlaceholders().get(placeholder);

        if (placeholderValue == null || !placeholderValue.equals(value)) {
            playerState.setTextBonesPlaceholder(placeholder, value);
            // placeholderValue still holds the old value at this point, so the log reads old ->
            // new, such as null -> 5 on the first set.
            mod.getPlayersManager().getDebugLog().log(player.getUUID(), "TEXT_PLACEHOLDER_UPDATE", () -> placeholder + ": " + placeholderValue + " -> " + value);
        }

        // Only the outgoing copy is parsed. The state keeps the raw text, so placeholders are
        // resolved again on every replay.
        String valueParse = value;
        if (mod.isPAPIEnabled()) {
            valueParse = mod.getPAPIProvider().setPlaceholders(player, value);
        }

        if (viewers.length == 0) {
            mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateTextPlaceholderMessage(player.getUUID(), placeholder, valueParse));
            mod.getServerAPI().getMessagesManager().sendMessageTrackerToClient(player, new UpdateTextPlaceholderMessage(player.getUUID(), placeholder, valueParse));
            return;
        }

        for (ServerPlayer viewer : viewers) {
            mod.getServerAPI().getMessagesManager().sendMessageToClient(viewer, new UpdateTextPlaceholderMessage(player.getUUID(), placeholder, valueParse));
        }
    }

    /**
     * Replays every stored placeholder through the method above. Each value passed is the one
     * already stored, so the inner call never writes to the map being iterated; only messages go
     * out.
     */
    @Override
    public void updateTextPlaceholder(ServerPlayer player, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        playerState.getTextBonesPlaceholders().forEach((placeholder, value) -> updateTextPlaceholder(player, placeholder, value, viewers));
    }

    /**
     * Goes through the "empty" branch of updateModel, which falls back to the player's default
     * model, so this does not always leave the player with no model.
     */
    @Override
    public void clearModel(ServerPlayer player, ServerPlayer... viewers) {
        updateModel(player, "empty", false, viewers);
    }

    /**
     * Only stores the id. Nothing is sent, and it takes effect the next time the "empty" path of
     * updateModel resolves a fallback.
     */
    @Override
    public void setDefaultModel(ServerPlayer player, String modelId) {
        mod.getPlayersManager().getPlayerState(player).setDefaultModelId(modelId);
    }

    @Override
    public String getDefaultModelId(ServerPlayer player) {
        return mod.getPlayersManager().getPlayerState(player).getDefaultModelId();
    }

    @Override
    public void updateModelPersistent(ServerPlayer player, ServerPlayer... viewers) {
        updateModelPersistent(player, false, viewers);
    }

    /**
     * Re-applies the stored model id. If that id is "empty", the default-model fallback below
     * applies, just as in clearModel.
     */
    @Override
    public void updateModelPersistent(ServerPlayer player, boolean force, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        updateModel(player, playerState.getModelId(), force, viewers);
    }

    /**
     * A null or empty id does nothing. An unknown id only logs a warning, so stored state and
     * clients stay as they were.
     */
    @Override
    public void updateModel(ServerPlayer player, String modelId, boolean force, ServerPlayer... viewers) {
        if (modelId == null || modelId.isEmpty()) {
            return;
        }

        if (modelId.equals("empty")) {
            PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
            // If the resolved id is "empty" or names an unregistered model, fallback is null and
            // the player ends up with no model.
            String resolved = playerState.resolveModelOrDefault();
            // Clearing falls back to the player's default model, if any
            ModelData fallback = resolved.equals("empty")
                    ? null
                    : mod.getModelsManager().getModelById(resolved).orElse(null);
            updateModel(player, fallback, force, viewers);
            return;
        }

        ModelData modelData = mod.getModelsManager().getModelById(modelId).orElse(null);
        if (modelData == null) {
            AnimorphCommon.LOGGER.warn("Model not found: {}", modelId);
            return;
        }

        updateModel(player, modelData, force, viewers);
    }

    /**
     * Applies an already-resolved model, where null clears to no model. With no viewers, the model
     * id, layer states, nametag, hitboxes and display name are reset, and the player and trackers
     * are told. With viewers, the model, the player's nametag setting and text placeholders are
     * only replayed to them.
     */
    public void updateModel(ServerPlayer player, ModelData modelData, boolean force, ServerPlayer... viewers) {
        // A null model is stored and sent as "empty", which is the value the getters and hasModel
        // compare against.
        String modelId = modelData == null ? "empty" : modelData.modelId();

        // Saved before clearing the per-model properties, so the override can be re-sent below.
        boolean modelChanged = true;
        // Stays null when viewers are given or the model changes; only a same-model stored update
        // fills it.
        FirstPersonProperty overrideToRestore = null;

        if (viewers.length == 0) {
            PlayerStateSync stateForEvent = mod.getPlayersManager().getPlayerState(player);
            String previousModelId = stateForEvent.getModelId();
            // Fired before any state change, so a cancel leaves layers, override and model
            // untouched. It fires even when the previous and new ids are equal.
            ModelUpdateEvent<ServerPlayer> event = eventBus.fire(new ModelUpdateEvent<>(player, modelId, previousModelId));
            if (event.isCancelled()) return;
            mod.getPlayersManager().getDebugLog().log(player.getUUID(), "MODEL_UPDATE", () -> previousModelId + " -> " + modelId);
            // Re-applying the same id, e.g. "modelA" over "modelA", keeps layer states and saves
            // the override for re-sending. A different id drops all layer states of the old model.
            modelChanged = !previousModelId.equals(modelId);
            if (modelChanged) {
                // New model: clear layers belonging to the old model
                stateForEvent.getLayerStates().clear();
            } else {
                overrideToRestore = stateForEvent.getFirstPersonPropertyOverride();
            }
        }

        // Runs after the layer map is cleared, so defaultLayerState is called only for the new
        // model's layers. With viewers, it only sends the layer models' content.
        sendModelLayers(player, modelData, force, viewers);

        if (viewers.length == 0) {
            PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
            playerState.setModelId(modelId);
            if (modelChanged) {
                // New model: first-person override belongs to the old model's properties
                playerState.setFirstPersonPropertyOverride(null);
            }
            // The nametag setting is reset on every stored update, even for the same model.
            // Hitboxes go back to the model's own, or null for no model.
            playerState.setHideNametag(null);
            playerState.setHitboxes(modelData != null ? modelData.modelProperty().getHitboxes() : null);
            // A blank display name in the model is stored as null, the same as having none.
            String displayName = (modelData != null && !modelData.displayName().isBlank()) ? modelData.displayName() : null;
            playerState.setModelDisplayName(displayName);
            // Both refreshes run after the setters above, so anything they read from the player
            // sees the new display name and hitboxes.
            refreshTabListDisplayName(player);
            player.refreshDimensions();

            // Placeholders are dropped only when no model remains. Switching models keeps existing
            // keys, and the new model's defaults are written further down.
            if (modelId.equals("empty")) {
                playerState.getTextBonesPlaceholders().clear();
            }

            // Content goes to the player and its trackers before the update message, and each
            // client that already holds this id and hash is skipped.
            sendLoadModelMessage(player, modelData, true);

            mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateModelMessage(player.getUUID(), modelId));
            mod.getServerAPI().getMessagesManager().sendMessageTrackerToClient(player, new UpdateModelMessage(player.getUUID(), modelId));
            // Clients keep the fly state with the morph data the update above creates.
            mod.syncFlyState(player);

            // Same model: re-send the kept first-person override to the player
            if (overrideToRestore != null) {
                mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateFirstPersonPropertyMessage(player.getUUID(), overrideToRestore));
            }
        } else {
            // Replay for late viewers: no event fires and nothing is stored. The nametag is sent
            // only when one was explicitly set, since updateModel resets it to null.
            Boolean hideNametag = mod.getPlayersManager().getPlayerState(player).getHideNametag();
            for (ServerPlayer viewer : viewers) {
                sendLoadModelMessage(viewer, modelData);
                mod.getServerAPI().getMessagesManager().sendMessageToClient(viewer, new UpdateModelMessage(player.getUUID(), modelId));
                if (hideNametag != null) {
                    mod.getServerAPI().getMessagesManager().sendMessageToClient(viewer, new UpdateNametagMessage(player.getUUID(), hideNametag));
                }
            }
            if (modelData != null) {
                // Stored placeholders are replayed only when a model exists, because they belong
                // to a model.
                updateTextPlaceholder(player, viewers);
            }
            return;
        }

        if (modelData != null) {
            // The model's default placeholders overwrite stored values under the same keys. Each
            // goes through updateTextPlaceholder with no viewers, so the player and its trackers
            // are told.
            modelData.modelProperty().getTextPlaceholders().forEach((placeholder, value) -> updateTextPlaceholder(player, placeholder, value));
        }

        // Comes last, once the model id is stored, because updateLayers looks the model up by the
        // stored id and does nothing if it is missing.
        updateLayers(player);
    }

    /**
     * For each model layer, seeds its stored state from the layer default when there are no
     * viewers. It sends the layer's own model content, if registered, to the player and trackers,
     * or to the viewers. Texture layers only seed state because they carry no model to load.
     * Unregistered layer models are skipped without a warning.
     */
    public void sendModelLayers(ServerPlayer player, ModelData modelData, boolean force, ServerPlayer... viewers) {
        if (modelData == null) {
            return;
        }

        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);

        for (ModelLayer modelLayer : modelData.modelLayers()) {
            if (viewers.length == 0) {
                playerState.defaultLayerState(modelLayer.id(), modelLayer.defaultEnabled());
            }
            mod.getModelsManager().getModelById(modelLayer.modelId()).ifPresent(layerModelData -> {
                if (viewers.length == 0) {
                    sendLoadModelMessage(player, layerModelData, true);
                } else {
                    for (ServerPlayer viewer : viewers) {
                        sendLoadModelMessage(viewer, layerModelData);
                    }
                }
            });
        }

        for (TextureLayer textureLayer : modelData.textureLayers()) {
            if (viewers.length == 0) {
                playerState.defaultLayerState(textureLayer.id(), textureLayer.defaultEnabled());
            }
        }
    }

    /**
     * With tracker true, each tracking player gets the content before the player itself. Every
     * send passes the per-viewer check in the overload below.
     */
    public void sendLoadModelMessage(ServerPlayer player, ModelData modelData, boolean tracker) {
        if (modelData == null) return;

        if (tracker) {
            mod.getTrackingPlayers(player).forEach(trackedPlayer -> sendLoadModelMessage(trackedPlayer, modelData));
        }
        sendLoadModelMessage(player, modelData);
    }

    /**
     * Sends full content only when this viewer is not marked with this id and content hash. A
     * different hash under the same id is sent again. The viewer is marked only after the message
     * is sent.
     */
    private void sendLoadModelMessage(ServerPlayer player, ModelData modelData) {
        if (modelData == null) return;

        UUID viewerId = player.getUUID();
        String modelId = modelData.modelId();
        long hash = modelData.contentHash();

        if (mod.getPlayersViewManager().hasModel(viewerId, modelId, hash)) return;

        mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new LoadModelMessage(modelData));
        mod.getPlayersViewManager().markSynced(viewerId, modelId, hash);
    }
    

    /**
     * Uses the stored id as it is, without the default-model fallback that clearing applies.
     */
    @Override
    public Optional<ModelData> getModel(ServerPlayer player) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        return mod.getModelsManager().getModelById(playerState.getModelId());
    }

    @Override
    public Optional<ModelData> getModel(String modelId) {
        return mod.getModelsManager().getModelById(modelId);
    }

    @Override
    public Map<String, ModelData> registeredModels() {
        return mod.getModelsManager().getModels();
    }

    /**
     * Rejects a null definition, or one with a null or empty id, with false before conversion.
     * Otherwise it returns the manager's result. Nothing is sent to clients here.
     */
    @Override
    public boolean registerModel(AnimorphModelDefinition definition) {
        if (definition == null || definition.getModelId() == null || definition.getModelId().isEmpty()) {
            return false;
        }
        ModelData modelData = AnimorphModelDefinitionConverter.convert(definition);
        return mod.getModelsManager().registerModel(modelData);
    }

    @Override
    public boolean unregisterModel(String modelId) {
        return mod.getModelsManager().unregisterModel(modelId);
    }


    @Override
    public Optional<EmoteData> getAnimation(String animationId) {
        return mod.getEmotesManager().getEmoteById(animationId);
    }

    @Override
    public Map<String, EmoteData> registeredAnimations() {
        return mod.getEmotesManager().getEmotes();
    }


    /**
     * A null layer set targets the model-wide emote rather than any layer emote.
     */
    @Override
    public void clearEmote(ServerPlayer player, ServerPlayer... viewers) {
        clearEmote(player, null, viewers);
    }

    /**
     * With no viewers, fires a stop event only for emotes that are actually playing. A cancel from
     * any of them aborts the whole clear, even for layers already checked. For example, with
     * layers {a, b}, where a plays "wave" and b is "empty", one event fires, for a. The stop
     * itself is done by playEmote with "empty", which fires no play event.
     */
    @Override
    public void clearEmote(ServerPlayer player, Set<String> layerIds, ServerPlayer... viewers) {
        if (viewers.length == 0) {
            PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
            boolean isLayerEmote = layerIds != null && !layerIds.isEmpty();

            if (isLayerEmote) {
                for (String layerId : layerIds) {
                    LayerState layerState = playerState.getLayerState(layerId);
                    if (layerState == null) continue;
                    String previousEmoteId = layerState.getEmoteId();
                    if (!previousEmoteId.equals("empty")) {
                        EmoteStopEvent<ServerPlayer> event = eventBus.fire(new EmoteStopEvent<>(player, previousEmoteId, Set.of(layerId)));
                        if (event.isCancelled()) return;
                        mod.getPlayersManager().getDebugLog().log(player.getUUID(), "EMOTE_STOP", () -> event.getEmoteId() + " (layers: " + event.getLayerIds() + ")");
                    }
                }
            } else {
                String previousEmoteId = playerState.getEmoteId();
                if (!previousEmoteId.equals("empty")) {
                    EmoteStopEvent<ServerPlayer> event = eventBus.fire(new EmoteStopEvent<>(player, previousEmoteId, null));
                    if (event.isCancelled()) return;
                    mod.getPlayersManager().getDebugLog().log(player.getUUID(), "EMOTE_STOP", event::getEmoteId);
                }
            }
        }
        // Layer ids with no stored state were skipped above and are skipped again when storing,
        // though they stay in the message.
        playEmote(player, "empty", layerIds, viewers);
    }

    @Override
    public void playEmote(ServerPlayer player, ServerPlayer... viewers) {
        playEmote(player, EmoteType.MODEL, viewers);
    }

    /**
     * LAYER replays each stored layer's emote at its stored sync tick, one call per layer. MODEL
     * replays the model-wide emote at its own sync tick. With no viewers, this fires play events
     * again for emotes that are not "empty".
     */
    @Override
    public void playEmote(ServerPlayer player, EmoteType emoteType, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        if (emoteType.equals(EmoteType.LAYER)) {
            playerState.getLayerStates().forEach((layerId, layerState) -> playEmote(player, layerState.getEmoteId(), layerState.getSyncEmoteTick(), Set.of(layerId), viewers));
            return;
        }
        playEmote(player, playerState.getEmoteId(), playerState.getSyncEmoteTick(), null, viewers);
    }

    @Override
    public void playEmote(ServerPlayer player, String emoteId, Set<String> layerIds, ServerPlayer... viewers) {
        playEmote(player, emoteId, -1.0, layerIds, viewers);
    }

    /**
     * A null or empty id does nothing. An unknown id other than "empty" logs and changes nothing.
     * "empty" with no matching emote is passed on as null data, which means a stop.
     */
    @Override
    public void playEmote(ServerPlayer player, String emoteId, double startTick, Set<String> layerIds, ServerPlayer... viewers) {
        if (emoteId == null || emoteId.isEmpty()) {
            return;
        }

        EmoteData emoteData = mod.getEmotesManager().getEmoteById(emoteId).orElse(null);

        if (emoteData == null && !emoteId.equals("empty")) {
            AnimorphCommon.LOGGER.warn("Emote not found: {}", emoteId);
            return;
        }

        playEmote(player, emoteData, startTick, layerIds, viewers);
    }

    public void playEmote(ServerPlayer player, EmoteData emoteData, Set<String> layerIds, ServerPlayer... viewers) {
        playEmote(player, emoteData, -1.0, layerIds, viewers);
    }

    /**
     * A non-empty layer set makes this a layer emote applied to every listed layer. A null or
     * empty set makes it the model-wide emote.
     */
    public void playEmote(ServerPlayer player, EmoteData emoteData, double startTick, Set<String> layerIds, ServerPlayer... viewers) {
        EmoteType emoteType = layerIds != null && !layerIds.isEmpty() ? EmoteType.LAYER : EmoteType.MODEL;
        String emoteId = emoteData == null ? "empty" : emoteData.animationId();

        if (viewers.length == 0) {
            PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
            // Stopping fires no play event; clearEmote fires the stop events before reaching this
            // point.
            if (!emoteId.equals("empty")) {
                String previousEmoteId;
                if (emoteType.equals(EmoteType.LAYER)) {
                    // Only the first id the set's iterator yields supplies previousEmoteId, so
                    // with several layers the event reports one layer's previous emote.
                    String layerId = layerIds.iterator().next();
                    LayerState ls = playerState.getLayerState(layerId);
                    previousEmoteId = ls != null ? ls.getEmoteId() : "empty";
                } else {
                    previousEmoteId = playerState.getEmoteId();
                }
                // Fired before any state is written, so a cancel leaves every listed layer, or the
                // model-wide emote, unchanged.
                EmotePlayEvent<ServerPlayer> event = eventBus.fire(new EmotePlayEvent<>(player, emoteId, previousEmoteId, layerIds, startTick));
                if (event.isCancelled()) return;
                mod.getPlayersManager().getDebugLog().log(player.getUUID(), "EMOTE_PLAY", () -> event.getPreviousEmoteId() + " -> " + event.getEmoteId() + (event.isLayerEmote() ? " (layers: " + event.getLayerIds() + ")" : ""));
            }
            if (emoteType.equals(EmoteType.LAYER)) {
                layerIds.forEach(layerId -> {
                    LayerState layerState = playerState.getLayerState(layerId);
                    // Layer ids with no stored state are skipped here but still included in the
                    // messages sent below.
                    if (layerState == null) return;
                    layerState.setEmoteId(emoteData == null ? "empty" : emoteData.animationId());
                });
            } else {
                playerState.setEmoteId(emoteData == null ? "empty" : emoteData.animationId());
            }

            // The player and each tracking player get separate messages, because sendEmoteMessage
            // decides per viewer whether the content must be included.
            sendEmoteMessage(player, player.getUUID(), emoteData, layerIds, startTick);
            mod.getTrackingPlayers(player).forEach(tracker -> sendEmoteMessage(tracker, player.getUUID(), emoteData, layerIds, startTick));
        } else {
            for (ServerPlayer viewer : viewers) {
                sendEmoteMessage(viewer, player.getUUID(), emoteData, layerIds, startTick);
            }
        }
    }

    /**
     * A viewer that already holds this emote id gets withoutContent data. The first send marks the
     * viewer instead. Unlike models, emotes are keyed by id alone, with no hash. Null emote data
     * sends null with an empty layer map.
     */
    private void sendEmoteMessage(ServerPlayer viewer, UUID playerId, EmoteData emoteData, Set<String> layerIds, double startTick) {
        EmoteData dataToSend = emoteData;
        Map<String, String> layerAnimations = new HashMap<>();

        if (emoteData != null) {
            UUID viewerId = viewer.getUUID();
            String emoteId = emoteData.animationId();

            if (mod.getPlayersViewManager().hasEmote(viewerId, emoteId)) {
                dataToSend = emoteData.withoutContent();
            } else {
                mod.getPlayersViewManager().markEmoteSynced(viewerId, emoteId);
            }

            // Resolve layer emote animations so the client can play them
            if (emoteData.emoteProperty() != null && emoteData.emoteProperty().playOnLayers()) {
                // Only layer emotes that this viewer lacks are added, as id to animation content,
                // and marked as synced.
                resolveLayerAnimations(viewerId, emoteData.emoteProperty().layerEmotes(), layerAnimations);
            }
        }

        mod.getServerAPI().getMessagesManager().sendMessageToClient(viewer, new EmoteMessage(playerId, dataToSend, layerIds, startTick, layerAnimations));
    }

    /**
     * distinct drops repeats when several layers share one emote, so {arm: swing, leg: swing}
     * resolves swing once. An unregistered emote, or one with null content, is neither sent nor
     * marked, so it is tried again on the next send.
     */
    private void resolveLayerAnimations(UUID viewerId, Map<String, String> layerEmotes, Map<String, String> layerAnimations) {
        if (layerEmotes == null) return;
        layerEmotes.values().stream().distinct().forEach(layerEmoteId -> {
            if (mod.getPlayersViewManager().hasEmote(viewerId, layerEmoteId)) return;

            mod.getEmotesManager().getEmoteById(layerEmoteId).ifPresent(layerData -> {
                if (layerData.animationContent() != null) {
                    layerAnimations.put(layerEmoteId, layerData.animationContent());
                    mod.getPlayersViewManager().markEmoteSynced(viewerId, layerEmoteId);
                }
            });
        });
    }

    /**
     * Sends each stored layer's state through applyLayer. With no viewers, this fires a layer
     * event per layer and stores the same state again. It does nothing when the stored model id is
     * not registered.
     */
    @Override
    public void updateLayers(ServerPlayer player, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        ModelData modelData = mod.getModelsManager().getModelById(playerState.getModelId()).orElse(null);

        if (modelData == null) {
            return;
        }

        playerState.getLayerStates().forEach((s, layerState) ->
                applyLayer(player, modelData, s, layerState.isState(), viewers));
    }

    @Override
    public void applyLayer(ServerPlayer player, String layerId, boolean state, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        applyLayer(player, playerState.getModelId(), layerId, state, viewers);
    }

    /**
     * A null or empty id does nothing. An unregistered id only logs a warning.
     */
    @Override
    public void applyLayer(ServerPlayer player, String modelId, String layerId, boolean state, ServerPlayer... viewers) {
        if (modelId == null || modelId.isEmpty()) {
            return;
        }

        mod.getModelsManager().getModelById(modelId).ifPresentOrElse(
                modelData -> applyLayer(player, modelData, layerId, state, viewers),
                () -> AnimorphCommon.LOGGER.warn("Model not found: {}", modelId)
        );
    }

    /**
     * Turning a texture layer on is refused when any model layer lists it; turning it off passes
     * this check. A missing layer id logs and returns.
     */
    public void applyLayer(ServerPlayer player, ModelData modelData, String layerId, boolean state, ServerPlayer... viewers) {
        if (modelData == null) {
            return;
        }

        ILayer layer = modelData.getLayer(layerId);

        if (layer == null) {
            AnimorphCommon.LOGGER.warn("Layer not found: {}", layerId);
            return;
        }

        // A texture layer assigned to a model layer is controlled by that model layer
        // and cannot be enabled directly
        if (state && layer.type() == LayerType.TEXTURE && isTextureLayerClaimedByModelLayer(modelData, layerId)) {
            AnimorphCommon.LOGGER.warn("Texture layer '{}' is assigned to a model layer and cannot be applied directly", layerId);
            return;
        }

        applyLayer(player, layer, state, viewers);
    }

    /**
     * True when any model layer of this model lists the id among its texture layers.
     */
    private boolean isTextureLayerClaimedByModelLayer(ModelData modelData, String textureLayerId) {
        for (ModelLayer modelLayer : modelData.modelLayers()) {
            if (modelLayer.textureLayers().contains(textureLayerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layer is checked against the player's current stored model, not the model the caller
     * looked it up in. So applyLayer with a different model id only works for layer ids that the
     * current model also has.
     */
    public void applyLayer(ServerPlayer player, ILayer layer, boolean state, ServerPlayer... viewers) {
        if (layer == null) {
            return;
        }

        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        ModelData currentModelData = mod.getModelsManager().getModelById(playerState.getModelId()).orElse(null);
        if (currentModelData == null || currentModelData.getLayer(layer.id()) == null) {
            AnimorphCommon.LOGGER.warn("Layer '{}' does not belong to {}'s current model ('{}') — ignoring",
                    layer.id(), player.getName().getString(), playerState.getModelId());
            return;
        }

        // A missing state counts as previously off. The event fires even when the state does not
        // change.
        if (viewers.length == 0) {
            LayerState currentLayerState = playerState.getLayerState(layer.id());
            boolean previousState = currentLayerState != null && currentLayerState.isState();
            LayerUpdateEvent<ServerPlayer> event = eventBus.fire(new LayerUpdateEvent<>(player, layer.id(), state, previousState));
            if (event.isCancelled()) return;
            mod.getPlayersManager().getDebugLog().log(player.getUUID(), "LAYER_UPDATE", () -> event.getLayerId() + ": " + event.getPreviousState() + " -> " + event.getState());
            // The state is stored before the colour is resolved. The message carries the layer's
            // colour override when one is set, otherwise the layer's own colour.
            playerState.modifyLayerState(layer.id(), state);
            int effectiveColor = resolveLayerColor(playerState, layer);
            mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateLayerMessage(player.getUUID(), layer.id(), layer.type(), state, effectiveColor));
            mod.getServerAPI().getMessagesManager().sendMessageTrackerToClient(player, new UpdateLayerMessage(player.getUUID(), layer.id(), layer.type(), state, effectiveColor));
        } else {
            // Viewers get the state passed in, which need not match the stored one. No event fires
            // and nothing is stored.
            int effectiveColor = resolveLayerColor(playerState, layer);
            for (ServerPlayer viewer : viewers) {
                mod.getServerAPI().getMessagesManager().sendMessageToClient(viewer, new UpdateLayerMessage(player.getUUID(), layer.id(), layer.type(), state, effectiveColor));
            }
        }
    }

    /**
     * Turns off the active layers of the target's group, then turns the target on. A null or blank
     * group hides nothing. For example, with target "c" in group "hat", layer a (hat, on) and
     * layer b (shoes, on), only a is turned off.
     */
    @Override
    public void applyExclusiveLayer(ServerPlayer player, String layerId, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        ModelData modelData = mod.getModelsManager().getModelById(playerState.getModelId()).orElse(null);

        if (modelData == null) {
            return;
        }

        ILayer target = modelData.getLayer(layerId);

        if (target == null) {
            AnimorphCommon.LOGGER.warn("Layer not found: {}", layerId);
            return;
        }

        String group = target.group();
        if (group != null && !group.isBlank()) {
            hideOtherActiveLayers(player, playerState, modelData, layerId, group, viewers);
        }

        applyLayer(player, target, true, viewers);
    }

    /**
     * Like applyExclusiveLayer but with no group filter, so every other active model layer and
     * texture layer is turned off first.
     */
    @Override
    public void applyOnlyLayer(ServerPlayer player, String layerId, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        ModelData modelData = mod.getModelsManager().getModelById(playerState.getModelId()).orElse(null);

        if (modelData == null) {
            return;
        }

        ILayer target = modelData.getLayer(layerId);

        if (target == null) {
            AnimorphCommon.LOGGER.warn("Layer not found: {}", layerId);
            return;
        }

        hideOtherActiveLayers(player, playerState, modelData, layerId, null, viewers);
        applyLayer(player, target, true, viewers);
    }

    /**
     * A null groupFilter matches every layer, and a layer with a null group never matches a
     * non-null filter. The active check always reads stored state, even when viewers are given.
     */
    private void hideOtherActiveLayers(ServerPlayer player, PlayerStateSync playerState, ModelData modelData, String exceptLayerId, String groupFilter, ServerPlayer... viewers) {
        for (ModelLayer other : modelData.modelLayers()) {
            if (other.id().equals(exceptLayerId)) continue;
            if (groupFilter != null && !groupFilter.equals(other.group())) continue;
            if (isLayerActive(playerState, other.id())) {
                applyLayer(player, other, false, viewers);
            }
        }
        for (TextureLayer other : modelData.textureLayers()) {
            if (other.id().equals(exceptLayerId)) continue;
            if (groupFilter != null && !groupFilter.equals(other.group())) continue;
            if (isLayerActive(playerState, other.id())) {
                applyLayer(player, other, false, viewers);
            }
        }
    }

    private boolean isLayerActive(PlayerStateSync playerState, String layerId) {
        LayerState state = playerState.getLayerState(layerId);
        return state != null && state.isState();
    }

    /**
     * Stores the override even when viewers are given, and fires no event. A null colour removes
     * the override, and the layer's own colour is sent. The visibility sent is worked out from
     * stored state, so a colour change never toggles a layer. Nothing happens without a registered
     * model or a stored layer state.
     */
    @Override
    public void applyLayerColor(ServerPlayer player, String layerId, Integer color, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        String modelId = playerState.getModelId();

        mod.getModelsManager().getModelById(modelId).ifPresent(modelData -> {
            ILayer layer = modelData.getLayer(layerId);

            if (layer == null) {
                AnimorphCommon.LOGGER.warn("Layer not found for color update: {}", layerId);
                return;
            }

            LayerState layerState = playerState.getLayerState(layerId);
            if (layerState == null) return;

            layerState.setColorOverride(color);
            mod.getPlayersManager().getDebugLog().log(player.getUUID(), "LAYER_COLOR_UPDATE", () -> layerId + " color -> " + color);

            int effectiveColor = color != null ? color : layer.color();
            boolean isVisible = resolveLayerVisibility(playerState, modelData, layer);

            if (viewers.length == 0) {
                mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateLayerMessage(player.getUUID(), layerId, layer.type(), isVisible, effectiveColor));
                mod.getServerAPI().getMessagesManager().sendMessageTrackerToClient(player, new UpdateLayerMessage(player.getUUID(), layerId, layer.type(), isVisible, effectiveColor));
            } else {
                for (ServerPlayer viewer : viewers) {
                    mod.getServerAPI().getMessagesManager().sendMessageToClient(viewer, new UpdateLayerMessage(player.getUUID(), layerId, layer.type(), isVisible, effectiveColor));
                }
            }
        });
    }

    /**
     * Stored before sending, whatever viewers are given, so later model replays to new viewers
     * include it. updateModel resets it to null.
     */
    @Override
    public void setHideNametag(ServerPlayer player, boolean hide, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        playerState.setHideNametag(hide);
        mod.getPlayersManager().getDebugLog().log(player.getUUID(), "HIDE_NAMETAG_UPDATE", () -> "hide=" + hide);

        UpdateNametagMessage message = new UpdateNametagMessage(player.getUUID(), hide);

        if (viewers.length == 0) {
            mod.getServerAPI().getMessagesManager().sendMessageToClient(player, message);
            mod.getServerAPI().getMessagesManager().sendMessageTrackerToClient(player, message);
        } else {
            for (ServerPlayer viewer : viewers) {
                mod.getServerAPI().getMessagesManager().sendMessageToClient(viewer, message);
            }
        }
    }

    /**
     * Null or blank names are stored as null before the tab list entry is re-sent.
     */
    @Override
    public void setModelDisplayName(ServerPlayer player, String displayName, ServerPlayer... viewers) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        String resolved = (displayName != null && !displayName.isBlank()) ? displayName : null;
        playerState.setModelDisplayName(resolved);
        mod.getPlayersManager().getDebugLog().log(player.getUUID(), "MODEL_DISPLAY_NAME_UPDATE", () -> "displayName=" + resolved);
        refreshTabListDisplayName(player);
    }

    private void refreshTabListDisplayName(ServerPlayer player) {
        // Re-send the player's tab list entry to every online player so the
        // displayed name is refreshed.
        ClientboundPlayerInfoUpdatePacket packet = ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player));
        // Sent straight on each online connection, including the player's own.
        mod.getServer().getPlayerList().getPlayers().forEach(p -> p.connection.send(packet));
    }

    /**
     * A texture layer listed under a model layer takes the state of the first such model layer.
     * Otherwise it uses its own stored state, and no stored state means hidden.
     */
    private boolean resolveLayerVisibility(PlayerStateSync playerState, ModelData modelData, ILayer layer) {
        if (layer.type() == LayerType.TEXTURE) {
            // If this texture layer is attached to a model layer, inherit that model layer's state
            for (ModelLayer modelLayer : modelData.modelLayers()) {
                if (modelLayer.textureLayers().contains(layer.id())) {
                    LayerState parentState = playerState.getLayerState(modelLayer.id());
                    return parentState != null && parentState.isState();
                }
            }
        }
        LayerState layerState = playerState.getLayerState(layer.id());
        return layerState != null && layerState.isState();
    }

    /**
     * A stored override wins over the layer's default colour. No stored state gives the default.
     */
    private int resolveLayerColor(PlayerStateSync playerState, ILayer layer) {
        LayerState layerState = playerState.getLayerState(layer.id());
        if (layerState != null && layerState.getColorOverride() != null) {
            return layerState.getColorOverride();
        }
        return layer.color();
    }

    /**
     * Merges the given property onto the model's own through fromAPI and stores the result as an
     * override. The event's previous value is the current override or the model default. The
     * message goes only to the player, not to trackers. Nothing happens without a registered
     * current model.
     */
    @Override
    public void updateFirstPersonProperty(ServerPlayer player, IFirstPersonProperty property) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        ModelData modelData = mod.getModelsManager().getModelById(playerState.getModelId()).orElse(null);
        if (modelData == null) return;

        FirstPersonProperty existing = modelData.modelProperty().getFirstPersonProperty();
        FirstPersonProperty fpProperty = FirstPersonProperty.fromAPI(property, existing);

        IFirstPersonProperty previous = playerState.getFirstPersonPropertyOverride() != null
                ? playerState.getFirstPersonPropertyOverride()
                : existing;
        FirstPersonPropertyUpdateEvent<ServerPlayer> event = eventBus.fire(new FirstPersonPropertyUpdateEvent<>(player, fpProperty, previous));
        if (event.isCancelled()) return;
        mod.getPlayersManager().getDebugLog().log(player.getUUID(), "FIRST_PERSON_PROPERTY_UPDATE", "updated");

        playerState.setFirstPersonPropertyOverride(fpProperty);
        mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateFirstPersonPropertyMessage(player.getUUID(), fpProperty));
    }

    /**
     * Removes the override and sends the model's default. The event carries that default as the
     * new value.
     */
    @Override
    public void clearFirstPersonProperty(ServerPlayer player) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        ModelData modelData = mod.getModelsManager().getModelById(playerState.getModelId()).orElse(null);
        if (modelData == null) return;

        FirstPersonProperty defaultFP = modelData.modelProperty().getFirstPersonProperty();
        IFirstPersonProperty previous = playerState.getFirstPersonPropertyOverride() != null
                ? playerState.getFirstPersonPropertyOverride()
                : defaultFP;
        FirstPersonPropertyUpdateEvent<ServerPlayer> event = eventBus.fire(new FirstPersonPropertyUpdateEvent<>(player, defaultFP, previous));
        if (event.isCancelled()) return;
        mod.getPlayersManager().getDebugLog().log(player.getUUID(), "FIRST_PERSON_PROPERTY_UPDATE", "cleared");

        playerState.setFirstPersonPropertyOverride(null);
        mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateFirstPersonPropertyMessage(player.getUUID(), defaultFP));
    }

    /**
     * The override wins. Otherwise the current model's property is used, which is empty when the
     * model is not registered or has none.
     */
    @Override
    public Optional<IFirstPersonProperty> getFirstPersonProperty(ServerPlayer player) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);

        FirstPersonProperty override = playerState.getFirstPersonPropertyOverride();
        if (override != null) {
            return Optional.of(override);
        }

        return mod.getModelsManager().getModelById(playerState.getModelId())
                .map(model -> model.modelProperty().getFirstPersonProperty());
    }

    /**
     * There is no model check, so hitboxes can be set with no model. The value stays until
     * updateModel or clearHitboxes replaces it, and only the player gets the message.
     */
    @Override
    public void updateHitboxes(ServerPlayer player, Hitboxes hitboxes) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        Hitboxes previous = playerState.getHitboxes();
        HitboxUpdateEvent<ServerPlayer> event = eventBus.fire(new HitboxUpdateEvent<>(player, hitboxes, previous));
        if (event.isCancelled()) return;
        mod.getPlayersManager().getDebugLog().log(player.getUUID(), "HITBOXES_UPDATE", "updated");

        playerState.setHitboxes(hitboxes);
        player.refreshDimensions();
        mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateHitboxesMessage(player.getUUID(), hitboxes));
    }

    /**
     * Resets to the current model's hitboxes, or to null when the stored model is not registered.
     */
    @Override
    public void clearHitboxes(ServerPlayer player) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        ModelData modelData = mod.getModelsManager().getModelById(playerState.getModelId()).orElse(null);
        Hitboxes defaultHitboxes = modelData != null ? modelData.modelProperty().getHitboxes() : null;
        Hitboxes previous = playerState.getHitboxes();
        HitboxUpdateEvent<ServerPlayer> event = eventBus.fire(new HitboxUpdateEvent<>(player, defaultHitboxes, previous));
        if (event.isCancelled()) return;
        mod.getPlayersManager().getDebugLog().log(player.getUUID(), "HITBOXES_UPDATE", "cleared");

        playerState.setHitboxes(defaultHitboxes);
        player.refreshDimensions();
        mod.getServerAPI().getMessagesManager().sendMessageToClient(player, new UpdateHitboxesMessage(player.getUUID(), defaultHitboxes));
    }

    @Override
    public Optional<Hitboxes> getHitboxes(ServerPlayer player) {
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player);
        return Optional.ofNullable(playerState.getHitboxes());
    }

    @Override
    public String getModelId(ServerPlayer player) {
        return mod.getPlayersManager().getPlayerState(player).getModelId();
    }

    @Override
    public boolean hasModel(ServerPlayer player) {
        return !getModelId(player).equals("empty");
    }

    @Override
    public String getEmoteId(ServerPlayer player) {
        return mod.getPlayersManager().getPlayerState(player).getEmoteId();
    }

    /**
     * Covers the model-wide emote only; layer emotes are not counted.
     */
    @Override
    public boolean isEmoting(ServerPlayer player) {
        return !getEmoteId(player).equals("empty");
    }

    /**
     * A layer with no stored state reports "empty", the same as a layer playing nothing.
     */
    @Override
    public String getLayerEmoteId(ServerPlayer player, String layerId) {
        LayerState layerState = mod.getPlayersManager().getPlayerState(player).getLayerState(layerId);
        return layerState != null ? layerState.getEmoteId() : "empty";
    }

    @Override
    public boolean isLayerActive(ServerPlayer player, String layerId) {
        LayerState layerState = mod.getPlayersManager().getPlayerState(player).getLayerState(layerId);
        return layerState != null && layerState.isState();
    }

    /**
     * Builds a new map of on/off flags, so changing it does not touch the stored layer states.
     */
    @Override
    public Map<String, Boolean> getLayerStates(ServerPlayer player) {
        Map<String, Boolean> result = new HashMap<>();
        mod.getPlayersManager().getPlayerState(player).getLayerStates()
                .forEach((id, state) -> result.put(id, state.isState()));
        return result;
    }

    @Override
    public Map<String, String> getTextPlaceholders(ServerPlayer player) {
        return mod.getPlayersManager().getPlayerState(player).getTextBonesPlaceholders();
    }
}
