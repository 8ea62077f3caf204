/*
 * Holds the same emote playback fields as EmoteState, but bound to a single layer. The layer is
 * fixed at construction by an id and a LayerType, and there is an optional color override. There
 * is no EmoteProperty, so this state has no controller exceptions. An emote counts as playing
 * while the emote id is non-null.
 */
package me.calrotia.animorph.client.models;

import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.client.interfaces.IEmoteState;

public class LayerEmoteState implements IEmoteState {

    /**
     * The layer id and type are final, so one instance always describes the same layer.
     */
    private final String layerId;
    private final LayerType layerType;

    private String emoteId;
    private double startTime;
    private boolean resetEmote;
    private double currentAnimationTick;
    /**
     * Null means no override. The boxed Integer keeps "no override" distinct from any real color
     * value, including 0.
     */
    private Integer colorOverride = null;

    public LayerEmoteState(String layerId, LayerType layerType) {
        this.layerId = layerId;
        this.layerType = layerType;
    }

    @Override
    public String getEmoteId() {
        return emoteId;
    }

    @Override
    public void setEmoteId(String emoteId) {
        this.emoteId = emoteId;
    }

    @Override
    public double getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    @Override
    public void setResetEmote(boolean resetEmote) {
        this.resetEmote = resetEmote;
    }

    @Override
    public boolean isResetEmote() {
        return resetEmote;
    }

    @Override
    public double getCurrentAnimationTick() {
        return currentAnimationTick;
    }

    @Override
    public void setCurrentAnimationTick(double currentAnimationTick) {
        this.currentAnimationTick = currentAnimationTick;
    }

    public Integer getColorOverride() {
        return colorOverride;
    }

    public void setColorOverride(Integer colorOverride) {
        this.colorOverride = colorOverride;
    }

    @Override
    public boolean hasEmoting() {
        // Only the id is checked, so the start time, tick and color override remain after the id
        // is cleared.
        return emoteId != null;
    }

    public String getLayerId() {
        return layerId;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    @Override
    public String toString() {
        return "LayerEmoteState{" +
                "layerId='" + layerId + '\'' +
                ", layerType=" + layerType +
                ", emoteId='" + emoteId + '\'' +
                ", startTime=" + startTime +
                ", resetEmote=" + resetEmote +
                ", currentAnimationTick=" + currentAnimationTick +
                ", colorOverride=" + colorOverride +
                '}';
    }
}
