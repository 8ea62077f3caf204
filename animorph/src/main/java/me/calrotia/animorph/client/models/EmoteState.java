/*
 * Holds the per-model emote playback state: the emote id, start time, reset flag, current
 * animation tick, and the EmoteProperty that lists controller exceptions. An emote counts as
 * playing exactly when its id is non-null, and the models' getAnimation reads that through
 * hasEmoting to prefer emote animations.
 */
package me.calrotia.animorph.client.models;

import me.calrotia.animorph.client.interfaces.IEmoteState;
import me.calrotia.animorph.common.models.EmoteProperty;

public class EmoteState implements IEmoteState {

    /**
     * A null id means no emote is playing; it is the only field hasEmoting checks.
     */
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
        // The other fields are not consulted, so the start time and tick keep their old values
        // after the id is cleared.
        return emoteId != null;
    }

    public boolean hasException(String animationControllerId) {
        // This is true only when a property is set and lists the controller id; with no property,
        // every controller gives false.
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

    @Override
    public String toString() {
        return "EmoteState{" +
                "emoteId='" + emoteId + '\'' +
                ", startTime=" + startTime +
                ", resetEmote=" + resetEmote +
                ", currentAnimationTick=" + currentAnimationTick +
                ", emoteProperty=" + emoteProperty +
                '}';
    }
}
