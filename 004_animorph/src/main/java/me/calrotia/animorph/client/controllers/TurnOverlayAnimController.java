/*
 * Plays a left or right turn overlay when the wrapped difference between the player's field_6283
 * and field_6220 reaches TURN_THRESHOLD, and a fast variant from FAST_TURN_THRESHOLD up. It stops
 * while interrupted or emoting, and while method_5765, method_6101 or method_5681 is true. Every
 * animation is checked against the model before it plays.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.data.CustomMorphData;

import net.minecraft.class_3532;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

public class TurnOverlayAnimController extends CustomAnimationController {
	private static final float TURN_THRESHOLD = 8.0f;
	private static final float FAST_TURN_THRESHOLD = 35.0f;

	private final Map<String, CustomRawAnimation> animations = new HashMap<>();

	public TurnOverlayAnimController() {
		this(0);
	}

	public TurnOverlayAnimController(int transitionTime) {
		super("turn_overlay", transitionTime);
		this.setupAnimations();
	}

	@Override
	protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
		return animationState -> {
			if (this.interrupt(animationState)) {
				return PlayState.STOP;
			}

			CustomMorphData data = this.getMorphData(entity);
			if (this.hasEmoting(data, animationState)) {
				return PlayState.STOP;
			}

			class_742 player = entity.animorph$getPlayer();
			if (player.method_5765() || player.method_6101() || player.method_5681()) {
				return PlayState.STOP;
			}

			float turnDelta = class_3532.method_15393(player.field_6283 - player.field_6220);
			// With turnDelta 12 the overlay is right, and -40 gives left and qualifies for
			// fast_left; 5 or -5 stops.
			float absTurnDelta = Math.abs(turnDelta);

			if (absTurnDelta < TURN_THRESHOLD) {
				return PlayState.STOP;
			}

			String direction = turnDelta > 0 ? "right" : "left";
			CustomRawAnimation fastAnimation;
			// If the model lacks the fast variant, the condition fails and the normal direction
			// animation is tried instead.
			if (absTurnDelta >= FAST_TURN_THRESHOLD && (fastAnimation = this.animations.get("fast_" + direction)) != null && entity.animorph$getModel().existAnimation(fastAnimation.getAnimationName())) {
				return animationState.setAndContinue(fastAnimation.getRawAnimation());
			}

			CustomRawAnimation animation = this.animations.get(direction);
			if (animation != null && entity.animorph$getModel().existAnimation(animation.getAnimationName())) {
				return animationState.setAndContinue(animation.getRawAnimation());
			}

			return PlayState.STOP;
		};
	}

	/**
	 * Keys are the direction strings built in the handler, with a fast_ prefix for the fast
	 * variants.
	 */
	private void setupAnimations() {
		this.animations.put("left", new CustomRawAnimation("turn_overlay.left"));
		this.animations.put("right", new CustomRawAnimation("turn_overlay.right"));
		this.animations.put("fast_left", new CustomRawAnimation("turn_overlay.fast_left"));
		this.animations.put("fast_right", new CustomRawAnimation("turn_overlay.fast_right"));
	}
}
