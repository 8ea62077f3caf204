/*
 * Holds a player's client-side morph state in one place: the server-side model descriptor, armor
 * data, morph info, the main emote and per-layer emotes, plus animation and flight flags. Sync
 * messages go through updateEmoteStates, which writes the main emote and then each layer emote,
 * re-deriving the aggregate layer "emoting" flag after each layer change. The model, animation and
 * texture ids come from ServerCustomModel after update is called. getModelId instead reads from
 * PlayerMorphInfo, so the two sources can differ.
 */
package me.calrotia.animorph.client.models.data;

import java.util.Set;

import me.calrotia.animorph.client.models.EmoteState;
import me.calrotia.animorph.client.models.LayerEmoteState;
import me.calrotia.animorph.client.models.LayersEmoteState;
import me.calrotia.animorph.client.models.PlayerMorphInfo;
import me.calrotia.animorph.client.models.data.custom.ServerCustomModel;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;

public class CustomMorphData {
    private final ServerCustomModel serverModel;
    private final PlayerMorphInfo playerMorphInfo;
    private final ArmorData armorData;
    private final EmoteState emoteState;
    private final LayersEmoteState layersEmoteState;

    private boolean stopAnimations = false;
    private boolean flyState = false;
    private boolean allowFlight = false;

    public CustomMorphData() {
        this.armorData = new ArmorData();
        this.serverModel = new ServerCustomModel();
        this.playerMorphInfo = new PlayerMorphInfo();

        this.emoteState = new EmoteState();
        this.layersEmoteState = new LayersEmoteState();
    }

    /**
     * Both the server model and the armor data are keyed by the same model id, so they must be
     * refreshed together to stay consistent.
     */
    public void update(String modelId) {
        serverModel.update(modelId);
        armorData.update(modelId);
    }

    public String getAnimationId() {
        return serverModel.getAnimationId();
    }

    public String getModelPath() {
        return serverModel.getModelId();
    }

    public String getTextureId() {
        return serverModel.getTextureId();
    }

    /**
     * Returns null until PlayerMorphInfo has a model property, which differs from getModelPath,
     * whose value comes from the server model.
     */
    public String getModelId() {
        if (playerMorphInfo.getModelProperty() == null) return null;
        return playerMorphInfo.getModelProperty().getModelId();
    }

    public ArmorData getArmorData() {
        return armorData;
    }

    public LayersEmoteState getLayersEmoteState() {
        return layersEmoteState;
    }

    public EmoteState getEmoteState() {
        return emoteState;
    }

    public void updateEmoteStates(SyncEmoteData data, Set<SyncLayerEmoteData> layerData) {
        updateEmoteState(data);
        layerData.forEach(this::updateLayerEmoteState);
    }

    public void updateEmoteState(SyncEmoteData data) {
        emoteState.setEmoteId(data.emoteId());
        emoteState.setStartTime(data.animationTick());
    }

    /**
     * An unknown layer id is only logged at info level and ignored, so a sync for a layer that
     * isn't registered leaves all state unchanged.
     */
    public void updateLayerEmoteState(SyncLayerEmoteData data) {
        LayerEmoteState layerEmoteState = layersEmoteState.getLayer(data.layerId());
        if(layerEmoteState == null) {
            AnimorphCommon.LOGGER.info("Layer not found: {}", data.layerId());
            return;
        }

        layerEmoteState.setEmoteId(data.emoteId());
        layerEmoteState.setStartTime(data.animationTick());
        // Recomputed after every layer update so the aggregate flag reflects the newest layer
        // values.
        updateLayerEmoteStateEmoting();
    }

    /**
     * True if at least one layer reports emoting; with no layers registered, anyMatch yields
     * false.
     */
    public void updateLayerEmoteStateEmoting() {
        boolean hasEmoting = layersEmoteState.getLayers().values().stream().anyMatch(LayerEmoteState::hasEmoting);
        layersEmoteState.setEmoting(hasEmoting);
    }

    public PlayerMorphInfo getPlayerMorphInfo() {
        return playerMorphInfo;
    }

    public boolean isStopAnimations() {
        return stopAnimations;
    }

    public void setStopAnimations(boolean stopAnimations) {
        this.stopAnimations = stopAnimations;
    }

    public void setFlyState(boolean flyState) {
        this.flyState = flyState;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    public boolean isFlyState() {
        return flyState;
    }

    public boolean isAllowFlight() {
        return allowFlight;
    }
}
