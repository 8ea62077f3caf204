package me.calrotia.animorph.client.controllers;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientEmoteStopEvent;
import me.calrotia.animorph.client.interfaces.IEmoteState;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.EmoteState;
import me.calrotia.animorph.client.models.LayerEmoteState;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.CustomDataTickets;
import me.calrotia.animorph.common.AnimorphCommon;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * This controller handles and plays the player
 * emotes. It only marks itself as overriding other
 * animations when the emote's animation property
 * has its override flag set.
 */
public class EmoteAnimController extends CustomAnimationController {

    /** Per-player cache so the "missing animation data" warning fires once, not every tick. */
    private final Map<UUID, String> loggedMissingAnimation = new ConcurrentHashMap<>();

    /**
     * By default the emote starts with no transition.
     */
    public EmoteAnimController() {
        this(0);
    }

    public EmoteAnimController(int transitionTime) {
        super("emote", transitionTime);
    }

    /**
     * Returns a handler that consumes pending emote resets, starts the current emote when it isn't playing yet,
     * and clears the emote state and fires a stop event once the emote has finished.
     *
     * @param entity The player entity for which the animation state handler is being created.
     * @return A handler that takes the animation state and returns the resulting play state.
     */
    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            if (interrupt(animationState))
                return PlayState.STOP;

            CustomMorphData data = getMorphData(entity);
            AnimationController<?> controller = animationState.getController();

            IEmoteState emoteState = data.getEmoteState();
            // A layer id on the state switches every check below from the main emote to that
            // layer's state.
            if (animationState.getData(CustomDataTickets.LAYER_ID) != null) {
                String layerId = animationState.getData(CustomDataTickets.LAYER_ID);
                emoteState = data.getLayersEmoteState().getLayer(layerId);
                // A layer with no registered state counts as not emoting.
                if (emoteState == null)
                    return PlayState.CONTINUE;
            }

            UUID playerId = entity.animorph$getPlayer().getUUID();

            // The reset tick always runs — a finished emote sets isResetEmote=true for the tick after completion.
            if (emoteState.isResetEmote()) {
                if (controller instanceof IAnimationController<?> animationController) {
                    animationController.animorph$resetSaturation();
                }
                controller.forceAnimationReset();
                emoteState.setResetEmote(false);
                AnimorphCommon.LOGGER.debug(
                        "[emote] {} reset consumed (emoteId={})", playerId, emoteState.getEmoteId());
                return PlayState.STOP;
            }

            // With no active emote the controller keeps going without starting anything.
            if (!emoteState.hasEmoting())
                return PlayState.CONTINUE;

            String emoteId = emoteState.getEmoteId();
            Animation animationData = AnimorphClient.getAnimationsManager().getAnimation(emoteId);
            if (animationData == null) {
                // No animation data for the active emote: warn once per player and emote
                // so it doesn't spam every tick.
                if (!emoteId.equals(loggedMissingAnimation.put(playerId, emoteId))) {
                    AnimorphCommon.LOGGER.warn(
                            "[emote] {} stuck: hasEmoting=true for '{}' but no local animation data "
                                    + "is registered for it — will never resolve without an explicit clearEmote()",
                            playerId, emoteId);
                }
                return PlayState.CONTINUE;
            }
            // Cleared once data is found, so a later miss for the same emote warns again.
            loggedMissingAnimation.remove(playerId);

            if (controller instanceof IAnimationController<?> overrideAccessor) {
                // Only the main emote state carries an override; layer emotes never set one.
                boolean emoteOverride = emoteState instanceof EmoteState mainEmoteState
                        && (mainEmoteState.getAnimationProperty() != null
                            && mainEmoteState.getAnimationProperty().override());
                // Null rather than false is used when the emote does not override.
                overrideAccessor.animorph$setCurrentOverride(emoteOverride ? true : null);
            }

            boolean isSaturating = controller instanceof IAnimationController<?> ac && ac.animorph$isSaturating();
            // The finish only counts when the current animation is this emote, so a previous emote
            // ending does not clear the new one.
            if ((isSaturating || controller.hasAnimationFinished())
                    && controller.getCurrentAnimation() != null
                    && controller.getCurrentAnimation().animation().name().equals(animationData.name())) {
                String finishedEmoteId = emoteState.getEmoteId();
                // Capture the layerId (if layer-scoped) before the reset fields are cleared below.
                final java.util.Set<String> finishedLayerIds = emoteState instanceof LayerEmoteState les
                        ? java.util.Set.of(les.getLayerId()) : null;
                AnimorphCommon.LOGGER.debug(
                        "[emote] {} finished '{}' via {}",
                        playerId, finishedEmoteId, isSaturating ? "isSaturating" : "hasAnimationFinished");
                // Clear the emote so hasEmoting() goes false and the reset runs next tick.
                emoteState.setResetEmote(true);
                emoteState.setEmoteId(null);
                if (emoteState instanceof LayerEmoteState) {
                    // The layer state changed, so the combined layer emoting state is recomputed.
                    data.updateLayerEmoteStateEmoting();
                }
                // Fire the natural-completion stop event.
                ClientMorphAPI.getEventBus().fire(new ClientEmoteStopEvent(
                        entity.animorph$getPlayer().getUUID(),
                        finishedEmoteId,
                        finishedLayerIds,
                        ClientEmoteStopEvent.Reason.FINISHED));
                // The controller keeps playing this tick; the reset branch above stops it on the
                // next.
                return PlayState.CONTINUE;

            } else {
                AnimationProcessor.QueuedAnimation current = controller.getCurrentAnimation();
                // Already playing this emote, so it is not restarted.
                if (current != null && current.animation().name().equals(animationData.name())) {
                    return PlayState.CONTINUE;
                }
                // One-shot start offset for the emote; -1 = consumed or not set.
                if (emoteState.getStartTime() != -1D
                        && controller instanceof IAnimationController<?> animationController) {
                    animationController.animorph$setAnimationStartTick(emoteState.getStartTime());
                    emoteState.setStartTime(-1D);
                }
                AnimorphCommon.LOGGER.debug(
                        "[emote] {} starting '{}' (previous: {})",
                        playerId, emoteId, current == null ? "none" : current.animation().name());
                return animationState.setAndContinue(
                        RawAnimation.begin().then(emoteId, animationData.loopType()));
            }
        };
    }

}
