package me.calrotia.animorph.interfaces;

/**
 * Server-side emote state of a player or layer: the emote playing ("empty" for none) and the tick
 * a client last reported for it.
 */
public interface IEmoteState {
    String getEmoteId();

    void setEmoteId(String emoteId);

    void clearEmoteId();

    void setSyncEmoteTick(double syncEmoteTick);

    double getSyncEmoteTick();
}
