/*
 * Holds the single emote playback state: the emote id, start time, current animation tick, a reset
 * flag and an optional EmoteProperty. Emoting is not a stored flag but follows from the id, so
 * setting the id to null ends the emote; the property is used only by the per-controller exception
 * check.
 */
package me.calrotia.animorph.client.models;

import me.calrotia.animorph.client.interfaces.IEmoteState;
import me.calrotia.animorph.common.models.EmoteProperty;

/**
 * Represents the state of an emote
 */
public class EmoteState implements IEmoteState {
    private String emoteId;
    private double startTime;
    private boolean resetEmote;
    private double currentAnimationTick;
    private EmoteProperty emoteProperty;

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
    public boolean hasEmoting() {
        return emoteId != null;
    }

    /**
     * Returns false when no property has been set, so without a property no controller is
     * exempted; otherwise returns true only if the controller id is listed in the property's
     * exceptions.
     */
    public boolean hasException(String animationControllerId) {
        return emoteProperty != null && emoteProperty.controllersExceptions().contains(animationControllerId);
    }

    public void setAnimationProperty(EmoteProperty emoteProperty) {
        this.emoteProperty = emoteProperty;
    }

    @Override
    public double getCurrentAnimationTick() {
        return currentAnimationTick;
    }

    @Override
    public void setCurrentAnimationTick(double currentAnimationTick) {
        this.currentAnimationTick = currentAnimationTick;
    }

    public EmoteProperty getAnimationProperty() {
        return emoteProperty;
    }
}
