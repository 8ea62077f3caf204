/*
 * Declares what other mods can read and change about a player's morph: model, emotes, layers,
 * layer colors, text placeholders, nametag, display name, first-person settings and hitboxes.
 * Lookups return plain values, maps or Optional, while changes are void and take trailing viewers
 * where the replay form exists. AnimorphBase.sendMorphState shows the replay order for one viewer:
 * updateModelPersistent, updateLayers, then playEmote without and with EmoteType.LAYER. The
 * unchecked suppression covers the generic P... varargs, which Java warns about on each such
 * declaration.
 */
package me.calrotia.animorph.api;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.calrotia.animorph.api.event.AnimorphEventBus;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;

/**
 * The morph API other mods call, for players of type P. Methods with trailing viewers make the
 * real change when none are given, and only replay the player's state to the viewers otherwise.
 * "empty" means no model or no emote.
 */
@SuppressWarnings("unchecked")
public interface IMorphAPI<P> {
    /**
     * Listeners for the api.event types are registered on this bus.
     */
    AnimorphEventBus getEventBus();

    void updateTextPlaceholder(P player, String placeholder, String value, P... viewers);

    void updateTextPlaceholder(P player, P... viewers);

    void clearModel(P player, P... viewers);

    void setDefaultModel(P player, String modelId);

    String getDefaultModelId(P player);

    /**
     * With one viewer, sendMorphState uses this to send a newly tracking player the target's
     * model.
     */
    void updateModelPersistent(P player, P... viewers);

    void updateModelPersistent(P player, boolean force, P... viewers);

    void updateModel(P player, String modelId, boolean force, P... viewers);

    Optional<ModelData> getModel(P player);

    Optional<ModelData> getModel(String modelId);

    Map<String, ModelData> registeredModels();

    boolean registerModel(AnimorphModelDefinition definition);

    boolean unregisterModel(String modelId);

    Optional<EmoteData> getAnimation(String animationId);

    Map<String, EmoteData> registeredAnimations();

    void clearEmote(P player, P... viewers);

    void clearEmote(P player, Set<String> layerIds, P... viewers);

    void playEmote(P player, P... viewers);

    /**
     * sendMorphState passes EmoteType.LAYER here to replay layer emotes after the main one.
     */
    void playEmote(P player, EmoteType emoteType, P... viewers);

    void playEmote(P player, String emoteId, Set<String> layerIds, P... viewers);

    void playEmote(P player, String emoteId, double startTick, Set<String> layerIds, P... viewers);

    /**
     * sendMorphState calls this between the model and the emotes, so layers reach the viewer after
     * the model they belong to.
     */
    void updateLayers(P player, P... viewers);

    void applyLayer(P player, String layerId, boolean state, P... viewers);

    void applyLayer(P player, String modelId, String layerId, boolean state, P... viewers);

    void applyExclusiveLayer(P player, String layerId, P... viewers);

    void applyOnlyLayer(P player, String layerId, P... viewers);

    void applyLayerColor(P player, String layerId, Integer color, P... viewers);

    void setHideNametag(P player, boolean hide, P... viewers);

    void setModelDisplayName(P player, String displayName, P... viewers);

    void updateFirstPersonProperty(P player, IFirstPersonProperty property);

    void clearFirstPersonProperty(P player);

    Optional<IFirstPersonProperty> getFirstPersonProperty(P player);

    void updateHitboxes(P player, Hitboxes hitboxes);

    void clearHitboxes(P player);

    Optional<Hitboxes> getHitboxes(P player);

    String getModelId(P player);

    boolean hasModel(P player);

    String getEmoteId(P player);

    boolean isEmoting(P player);

    String getLayerEmoteId(P player, String layerId);

    boolean isLayerActive(P player, String layerId);

    Map<String, Boolean> getLayerStates(P player);

    Map<String, String> getTextPlaceholders(P player);
}
