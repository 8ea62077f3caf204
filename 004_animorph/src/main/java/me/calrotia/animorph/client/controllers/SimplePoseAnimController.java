/*
 * Chooses a full-body pose animation for the player each tick by priority: riding, a positive
 * field_6213, flight, standing idle, then the player's current pose. Each choice goes through
 * getAnimation, which prefers an item-specific pose.<pose>.hold.<item> animation present in the
 * model and otherwise returns the base entry made in setupAnimations. Base entries cover
 * PLAYER_POSES plus idle and flying, and item variants join the same map when first found.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.data.CustomMorphData;

import net.minecraft.class_1799;
import net.minecraft.class_4050;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

public class SimplePoseAnimController extends CustomAnimationController {
	/**
	 * Base entries are keyed by each constant's lowercase name, so a pose outside this set fails
	 * the containsKey check in the last branch and stops.
	 */
	private static final Set<class_4050> PLAYER_POSES = Set.of(class_4050.field_18076, class_4050.field_40118, class_4050.field_18077, class_4050.field_18078, class_4050.field_18079, class_4050.field_18080, class_4050.field_18081, class_4050.field_18082);

	private final Map<String, CustomRawAnimation> animations = new HashMap<>();

	public SimplePoseAnimController() {
		this(0);
	}

	public SimplePoseAnimController(int transitionTime) {
		super("simple_pose", transitionTime);
		this.setupAnimations();
	}

	@Override
	protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
		return animationState -> {
			if (this.interrupt(animationState)) return PlayState.STOP;

			CustomMorphData data = this.getMorphData(entity);
			if (this.hasEmoting(data, animationState)) return PlayState.STOP;

			class_742 player = entity.animorph$getPlayer();
			class_1799 mainStack = player.method_6047();

			// Flight needs both the fly state and the allowance from the morph data.
			boolean isFlying = data.isFlyState() && data.isAllowFlight();
			float speed = entity.getLimbSpeed(client.method_60646().method_60637(false));
			// For example, a speed of 0.05 in pose field_18076 plays idle, while 0.3 falls through
			// to that pose's own animation.
			boolean walking = speed > 0.1f;
			class_4050 pose = player.method_18376();

			if (player.method_5765()) {
				// Riding outranks every other state; field_40118 and field_18082 are both in
				// PLAYER_POSES, so their base entries exist and these branches always get a
				// non-null animation.
				return animationState.setAndContinue(this.getAnimation(entity, mainStack, class_4050.field_40118).getRawAnimation());
			} else if (player.field_6213 > 0) {
				return animationState.setAndContinue(this.getAnimation(entity, mainStack, class_4050.field_18082).getRawAnimation());
			} else if (isFlying) {
				return animationState.setAndContinue(this.getAnimation(entity, mainStack, "flying").getRawAnimation());
			} else if (!walking && pose.equals(class_4050.field_18076)) {
				return animationState.setAndContinue(this.getAnimation(entity, mainStack, "idle").getRawAnimation());
			} else if (this.animations.containsKey(pose.name().toLowerCase())){
				return animationState.setAndContinue(this.getAnimation(entity, mainStack, pose).getRawAnimation());
			}

			return PlayState.STOP;
		};
	}

	public CustomRawAnimation getAnimation(IPlayerData entity, class_1799 itemStack, class_4050 pose) {
		return this.getAnimation(entity, itemStack, pose.name().toLowerCase());
	}

	/**
	 * Unlike the mount controller, the base fallback is returned without checking the model, so a
	 * non-null result can name an animation the model lacks.
	 */
	public CustomRawAnimation getAnimation(IPlayerData entity, class_1799 handStack, String poseId) {
		for (String itemKey : getItemAnimationCandidates(handStack)) {
			String animationId = this.getAnimationId(poseId, itemKey);
			if (entity.animorph$getModel().existAnimation(animationId)) {
				return this.createOrGetAnimations(poseId, itemKey);
			}
		}

		return this.animations.get(poseId);
	}

	private void setupAnimations() {
		for (class_4050 pose : PLAYER_POSES) {
			String poseId = pose.name().toLowerCase();
			this.animations.put(poseId, new CustomRawAnimation("pose." + poseId));
		}

		this.animations.put("idle", new CustomRawAnimation("pose.idle"));
		this.animations.put("flying", new CustomRawAnimation("pose.flying"));
	}

	/**
	 * Caches each item variant under its full id so repeated ticks reuse one instance.
	 */
	private CustomRawAnimation createOrGetAnimations(String poseId, String itemKey) {
		String animationId = "pose." + poseId + ".hold." + itemKey;

		if (this.animations.containsKey(animationId)) return this.animations.get(animationId);

		this.animations.put(animationId, new CustomRawAnimation(animationId));
		return this.animations.get(animationId);
	}

	private String getAnimationId(String poseId, String itemKey) {
		return "pose." + poseId + ".hold." + itemKey;
	}
}
