/*
 * Plays first-person emotes from the morph data: it starts the emote's animation whenever the
 * emote id changes, plays "clear" once after an emote ends, and otherwise keeps the controller
 * running. A per-handler slot remembers the last id played. When the animation state carries a
 * LAYER_ID, the named layer's emote state is read instead of the main one.
 */
package me.calrotia.animorph.client.controllers;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IEmoteState;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.EmoteState;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.CustomDataTickets;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class FpEmoteAnimController extends CustomAnimationController {

    public FpEmoteAnimController() {
        this(0);
    }

    public FpEmoteAnimController(final int transitionTime) {
        super("fp_emote", transitionTime);
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(
            final IPlayerData entity) {
        // A one-element array lets the lambda update the remembered id. Each call creates a fresh
        // slot, so the memory belongs to that handler alone.
        String[] lastEmoteId = { null };

        return animationState -> {
            if (this.interrupt(animationState)) {
                return PlayState.STOP;
            }

            CustomMorphData data = this.getMorphData(entity);
            AnimationController<?> controller = animationState.getController();
            IEmoteState emoteState = data.getEmoteState();

            if (animationState.getData(CustomDataTickets.LAYER_ID) != null) {
                String layerId = animationState.getData(CustomDataTickets.LAYER_ID);

                emoteState = data.getLayersEmoteState().getLayer(layerId);
                // A layer with no registered state counts as not emoting.
                if (emoteState == null)
                    return PlayState.CONTINUE;
            }

            String currentEmoteId = emoteState.getEmoteId();

            // Runs only on the frame an emote ends: saturation is reset, "clear" is set, and the
            // memory is emptied, so later idle frames take the plain null path below.
            if (currentEmoteId == null && lastEmoteId[0] != null) {
                if (controller instanceof IAnimationController<?> ac) {
                    ac.animorph$resetSaturation();
                }

                controller.setAnimation(RawAnimation.begin().thenPlay("clear"));

                lastEmoteId[0] = null;

                return PlayState.CONTINUE;
            }

            if (currentEmoteId == null) {
                return PlayState.CONTINUE;
            }

            // An id the animations manager does not know is skipped without updating lastEmoteId,
            // so it is retried on every frame.
            Animation animationData = AnimorphClient.getAnimationsManager().getAnimation(currentEmoteId);

            if (animationData == null) {
                return PlayState.CONTINUE;
            }

            // Pass the main emote's override flag on to the controller.
            if (controller instanceof IAnimationController<?> overrideAccessor) {
                // True only for an EmoteState whose animation property asks for override. Any
                // other case passes null rather than false.
                boolean emoteOverride = emoteState instanceof EmoteState mainEmoteState
                        && (mainEmoteState.getAnimationProperty() != null
                        && mainEmoteState.getAnimationProperty().override());

                overrideAccessor.animorph$setCurrentOverride(emoteOverride ? true : null);
            }

            // A new id restarts the animation with the emote's own loop type. An unchanged id
            // continues whatever is already playing.
            if (!currentEmoteId.equals(lastEmoteId[0])) {
                lastEmoteId[0] = currentEmoteId;

                if (controller instanceof IAnimationController<?> ac) {
                    ac.animorph$resetSaturation();
                }

                return animationState.setAndContinue(
                        RawAnimation.begin().then(currentEmoteId, animationData.loopType()));
            }

            return PlayState.CONTINUE;
        };
    }
}
