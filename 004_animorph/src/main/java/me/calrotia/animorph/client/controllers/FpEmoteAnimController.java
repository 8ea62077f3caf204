/*
 * Plays the player's current emote, or the emote of a named layer when the animation state carries
 * LAYER_ID. The controller restarts only when the emote id changes, and it switches to a "clear"
 * animation once when the emote ends.
 */
package me.calrotia.animorph.client.controllers;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IEmoteState;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.utils.CustomDataTickets;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class FpEmoteAnimController extends CustomAnimationController {
    public FpEmoteAnimController() {
        this(0);
    }

    public FpEmoteAnimController(int transitionTime) {
        super("fp_emote", transitionTime);
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        // A one-element array lets the lambda keep the last emote id it started. Each handler gets
        // its own array, so the tracking is separate per entity.
        final String[] lastEmoteId = {null};
        return animationState -> {
            if (this.interrupt(animationState)) return PlayState.STOP;

            var data = this.getMorphData(entity);
            var controller = animationState.getController();
            IEmoteState emoteState = data.getEmoteState();

            if (animationState.getData(CustomDataTickets.LAYER_ID) != null) {
                String layerId = animationState.getData(CustomDataTickets.LAYER_ID);
                emoteState = data.getLayersEmoteState().getLayer(layerId);
                // An unknown layer leaves the controller's current animation untouched.
                if (emoteState == null) return PlayState.CONTINUE;
            }

            String currentEmoteId = emoteState.getEmoteId();

            // Runs once when an emote ends: saturation is reset and "clear" plays. lastEmoteId
            // then becomes null, so later calls skip this block.
            if (currentEmoteId == null && lastEmoteId[0] != null) {
                if (controller instanceof IAnimationController<?> ac) {
                    ac.animorph$resetSaturation();
                }

                controller.setAnimation(RawAnimation.begin().thenPlay("clear"));

                lastEmoteId[0] = null;
                return PlayState.CONTINUE;
            }

            if (currentEmoteId == null) return PlayState.CONTINUE;

            Animation animationData = AnimorphClient.getAnimationsManager().getAnimation(currentEmoteId);
            // An id the manager does not know is not recorded, so it is tried again on the next
            // call.
            if (animationData == null) return PlayState.CONTINUE;

            // Matching the previous id keeps the running animation instead of restarting it every
            // frame. A new emote takes its loop type from the stored Animation.
            if (!currentEmoteId.equals(lastEmoteId[0])) {
                lastEmoteId[0] = currentEmoteId;

                if (controller instanceof IAnimationController<?> ac) {
                    ac.animorph$resetSaturation();
                }

                return animationState.setAndContinue(RawAnimation.begin().then(currentEmoteId, animationData.loopType()));
            }

            return PlayState.CONTINUE;
        };
    }
}
