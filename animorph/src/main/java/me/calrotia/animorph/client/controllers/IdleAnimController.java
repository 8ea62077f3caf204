/*
 * Plays the "idle" animation continuously for the player model, stopping instead while the
 * controller is interrupted or an emote is active.
 */
package me.calrotia.animorph.client.controllers;

import me.calrotia.animorph.client.interfaces.IPlayerData;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class IdleAnimController extends CustomAnimationController {
    /**
     * Built once per controller and reused on every call, so no new RawAnimation is made per
     * frame.
     */
    private final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenPlay("idle");

    public IdleAnimController() {
        this(0);
    }

    public IdleAnimController(int transitionTime) {
        super("idle", transitionTime);
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            // Interruption is checked before emote state, the same order the other controllers
            // use.
            if (this.interrupt(animationState)) return PlayState.STOP;

            var data = this.getMorphData(entity);

            if (this.hasEmoting(data, animationState)) return PlayState.STOP;

            return animationState.setAndContinue(IDLE_ANIMATION);
        };
    }
}
