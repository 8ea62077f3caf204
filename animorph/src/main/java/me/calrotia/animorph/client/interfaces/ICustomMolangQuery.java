package me.calrotia.animorph.client.interfaces;

import software.bernie.geckolib.animation.AnimationState;

/**
 * T is bounded by IPlayerData, so every queried state belongs to a player animatable.
 */
public interface ICustomMolangQuery<T extends IPlayerData> {
    /**
     * Custom molangQuery to apply on the Animation State
     *
     * @param state {@link AnimationState}
     */
    void apply(AnimationState<T> state, double animTime);
}
