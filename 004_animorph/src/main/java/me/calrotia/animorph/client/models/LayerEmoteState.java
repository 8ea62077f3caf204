/*
 * Keeps the emote playback state of one animation layer, identified by a layer id and LayerType
 * fixed at construction. The mutable fields mirror the single emote state: id, start time, tick
 * and reset flag, with emoting derived from a non-null id. Unlike the single state it carries no
 * EmoteProperty, so it has no controller exceptions.
 */
package me.calrotia.animorph.client.models;

import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.client.interfaces.IEmoteState;

public class LayerEmoteState implements IEmoteState {
    /**
     * Final and set only by the constructor, so a layer's identity cannot change while its emote
     * fields are reused.
     */
    private final String layerId;
    private final LayerType layerType;

    private String emoteId;
    private double startTime;
    private boolean resetEmote;
    private double currentAnimationTick;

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

    @Override
    public boolean hasEmoting() {
        return emoteId != null;
    }

    public String getLayerId() {
        return layerId;
    }

    public LayerType getLayerType() {
        return layerType;
    }
}
