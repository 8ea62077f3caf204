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

/**
 * Client-side morph state of one player; the sub-objects are created once and mutated in place.
 */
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
     * Updates the data for the model ID.
     * @param modelId model id
     */
    public void update(String modelId) {
        // Only the server model and armor follow the model id; playerMorphInfo is left unchanged.
        this.serverModel.update(modelId);
        this.armorData.update(modelId);
    }

    /**
     * Get the animation Id
     * @return {@link ServerCustomModel#getAnimationId()}
     */
    public String getAnimationId() {
        return this.serverModel.getAnimationId();
    }


    /**
     * Get the model path
     * @return {@link ServerCustomModel#getModelId()}
     */
    public String getModelPath() {
        return this.serverModel.getModelId();
    }

    /**
     * Get the texture id
     * @return {@link ServerCustomModel#getTextureId()}
     */
    public String getTextureId() {
        return this.serverModel.getTextureId();
    }

    /**
     * Get the model configuration ID with {@link PlayerMorphInfo#getModelProperty()}.
     * @return the model id of the model property.
     */
    public String getModelId() {
        // Reads from the model property, not from the server model behind getModelPath, so the two
        // ids can differ.
        return this.playerMorphInfo.getModelProperty().getModelId();
    }

    public ArmorData getArmorData() {
        return this.armorData;
    }

    public LayersEmoteState getLayersEmoteState() {
        return layersEmoteState;
    }

    public EmoteState getEmoteState() {
        return this.emoteState;
    }

    /**
     * Updates all {@link EmoteState} and {@link LayerEmoteState}
     * @param data emote {@link SyncEmoteData}
     * @param layerData emote layer {@link Set< SyncLayerEmoteData >}
     */
    public void updateEmoteStates(SyncEmoteData data, Set<SyncLayerEmoteData> layerData) {
        // The main emote is applied first; layerData must not be null.
        updateEmoteState(data);
        layerData.forEach(this::updateLayerEmoteState);
    }

    /**
     * Updates the {@link EmoteState} of the player model data.
     * @param data {@link SyncEmoteData}
     */
    public void updateEmoteState(SyncEmoteData data) {
        // The start tick comes from the sync data, so every client starts the emote from the same
        // animationTick.
        this.emoteState.setEmoteId(data.emoteId());
        this.emoteState.setStartTime(data.animationTick());
    }

    /**
     * Updates the {@link LayerEmoteState} of the player model data.
     * @param data {@link SyncLayerEmoteData}
     */
    public void updateLayerEmoteState(SyncLayerEmoteData data) {
        final LayerEmoteState layerEmoteState = this.layersEmoteState.getLayer(data.layerId());

        // Unknown layer ids are only logged; the emoting flag is not recomputed for them.
        if (layerEmoteState == null) {
            AnimorphCommon.LOGGER.info("Layer not found: {}", data.layerId());
            return;
        }

        layerEmoteState.setEmoteId(data.emoteId());
        layerEmoteState.setStartTime(data.animationTick());
        // Recomputed after every layer, so updateEmoteStates rescans all layers once per entry.
        this.updateLayerEmoteStateEmoting();
    }

    /**
     * Updates the {@link LayersEmoteState#isEmoting()} depending on the {@link LayerEmoteState#hasEmoting()}.
     */
    public void updateLayerEmoteStateEmoting() {
        // False when there are no layers.
        final boolean hasEmoting = this.layersEmoteState.getLayers().values().stream().anyMatch(LayerEmoteState::hasEmoting);
        this.layersEmoteState.setEmoting(hasEmoting);
    }

    public PlayerMorphInfo getPlayerMorphInfo() {
        return playerMorphInfo;
    }

    public boolean isStopAnimations() {
        return this.stopAnimations;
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
        return this.allowFlight;
    }
}
