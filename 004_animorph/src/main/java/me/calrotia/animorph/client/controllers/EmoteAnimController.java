/*
 * Drives the "emote" controller, playing the emote named in the morph's emote state, or in a
 * layer's state when the animation state carries a LAYER_ID. Each tick the handler honours
 * interrupts, then plays "clear" once after a reset request, then starts the emote animation if it
 * isn't already playing. When that animation finishes or saturates, the handler clears the emote
 * id, requests a reset and fires ClientEmoteStopEvent with reason FINISHED. The reset flag set on
 * finish is consumed on a later tick, so finishing and clearing take two handler calls.
 */
package me.calrotia.animorph.client.controllers;

import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientEmoteStopEvent;
import me.calrotia.animorph.client.interfaces.IEmoteState;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.LayerEmoteState;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.CustomDataTickets;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class EmoteAnimController extends CustomAnimationController {
	public EmoteAnimController() {
		this(0);
	}

	public EmoteAnimController(int transitionTime) {
		super("emote", transitionTime);
	}

	@Override
	protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
		return animationState -> {
			if (interrupt(animationState))
				return PlayState.STOP;

			CustomMorphData data = getMorphData(entity);
			AnimationController<?> controller = animationState.getController();
			IEmoteState emoteState = data.getEmoteState();

			if (animationState.getData(CustomDataTickets.LAYER_ID) != null) {
				String layerId = animationState.getData(CustomDataTickets.LAYER_ID);
				emoteState = data.getLayersEmoteState().getLayer(layerId);
				// A layer with no state yet keeps the controller running but starts nothing.
				if (emoteState == null) return PlayState.CONTINUE;
			}

			// This is checked before hasEmoting, so a reset requested when an emote finishes is
			// served on the next tick even though the emote id is already null.
			if (emoteState.isResetEmote()) {
				// Reset saturation before clearing the emote
				if (controller instanceof IAnimationController<?> animationController)
					animationController.animorph$resetSaturation();

				controller.setAnimation(RawAnimation.begin().thenPlay("clear"));
				emoteState.setResetEmote(false);
				return PlayState.CONTINUE;
			}

			if (!emoteState.hasEmoting()) return PlayState.CONTINUE;

			String emoteId = emoteState.getEmoteId();

			// If the animation doesn't exist, do nothing
			Animation animationData = AnimorphClient.getAnimationsManager().getAnimation(emoteId);
			// An emote id with no loaded animation leaves the state untouched, and the emote stays
			// active.
			if (animationData == null) return PlayState.CONTINUE;

			// Finishing or saturating counts only when the current animation is this emote by
			// name, so a finished "clear" is not taken for the emote's end.
			boolean isSaturating = controller instanceof IAnimationController<?> ac && ac.animorph$isSaturating();

			// The emote's own animation is done (or saturating): finish the emote
			if ((isSaturating || controller.hasAnimationFinished()) &&
					controller.getCurrentAnimation() != null &&
					controller.getCurrentAnimation().animation().name().equals(animationData.name())) {

				// The id and layer set are read before setEmoteId(null) erases them, and the main
				// emote reports a null layer set.
				String finishedEmoteId = emoteState.getEmoteId();
				Set<String> finishedLayerIds = null;

				if (emoteState instanceof LayerEmoteState layerEmoteState)
					finishedLayerIds = Set.of(layerEmoteState.getLayerId());

				// Resets the player state and sends the event
				emoteState.setResetEmote(true);
				emoteState.setEmoteId(null);

				// Only layer states make the morph data run updateLayerEmoteStateEmoting after
				// being cleared.
				if (emoteState instanceof LayerEmoteState) data.updateLayerEmoteStateEmoting();

				ClientMorphAPI.getEventBus().fire(new ClientEmoteStopEvent(
						entity.animorph$getPlayer().method_5667(),
						finishedEmoteId,
						finishedLayerIds,
						ClientEmoteStopEvent.Reason.FINISHED
				));

				return PlayState.CONTINUE;
			}

			AnimationProcessor.QueuedAnimation current = controller.getCurrentAnimation();
			// The emote is already playing, so it is not restarted every tick.
			if (current != null && current.animation().name().equals(animationData.name()))
				return PlayState.CONTINUE;

			// Apply the pending start time once, then clear it
			if (emoteState.getStartTime() != -1d && controller instanceof IAnimationController<?> animationController) {
				// -1 means no pending start. The tick is applied only when the controller
				// implements IAnimationController; otherwise the pending value is kept.
				animationController.animorph$setAnimationStartTick(emoteState.getStartTime());
				emoteState.setStartTime(-1d);
			}

			// The emote plays with the loop type stored in its own animation data.
			return animationState.setAndContinue(RawAnimation.begin().then(emoteId, animationData.loopType()));
		};
	}
}
