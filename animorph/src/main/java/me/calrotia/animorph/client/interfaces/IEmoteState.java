/*
 * Declares get and set pairs for an emote id, a double start time, a double current animation tick
 * and a reset flag, plus a read-only hasEmoting check.
 */
package me.calrotia.animorph.client.interfaces;

public interface IEmoteState {
    boolean hasEmoting();

    String getEmoteId();

    void setEmoteId(String emoteId);

    double getStartTime();

    void setStartTime(double startTime);

    void setResetEmote(boolean resetEmote);

    boolean isResetEmote();

    double getCurrentAnimationTick();
    void setCurrentAnimationTick(double currentAnimationTick);
}
