/*
 * Picks a mount_pose animation each tick for a player whose vehicle is set, choosing a mount type
 * from the vehicle's class and a state from the vehicle's turn and velocity. The handler from
 * createAnimationStateHandler stops when interrupted, when the morph is emoting or when there is
 * no vehicle, and otherwise resolves the state through getAnimation. getAnimation tries held-item
 * variants first, then falls back through the mount type, generic and generic.idle entries. The
 * animations map is seeded in the constructor and grows as item variants are found in the model.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.data.CustomMorphData;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1690;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

public class MountPoseAnimController extends CustomAnimationController {
	private static final float WALK_THRESHOLD = 0.05f;
	private static final float TURN_THRESHOLD = 8.0f;
	/**
	 * Holds two key forms in one map: base entries keyed by pose id such as boat.walk, and item
	 * variants keyed by their full id mount_pose.<pose>.hold.<item>.
	 */
	private final Map<String, CustomRawAnimation> animations = new HashMap<>();

	public MountPoseAnimController() {
		this(0);
	}

	public MountPoseAnimController(int transitionTime) {
		super("mount_pose", transitionTime);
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
			class_1297 vehicle = player.method_5854();
			if (vehicle == null) {
				return PlayState.STOP;
			}

			String mountType = getMountType(vehicle);
			// Only class_1690 vehicles use turnDelta: 10 picks turn_right, -10 picks turn_left,
			// and -3 falls through to the walk or idle checks.
			float turnDelta = class_3532.method_15393(vehicle.method_36454() - vehicle.field_5982);
			class_243 velocity = vehicle.method_18798();
			// Squared velocity compared against the squared walk threshold
			boolean moving = velocity.method_37268() > 0.0025f;

			// Turn checks run before the moving check, so a turning class_1690 shows its turn
			// animation even while it moves.
			if (vehicle instanceof class_1690) {
				if (turnDelta > TURN_THRESHOLD) {
					CustomRawAnimation animation = getAnimation(player.method_6047(), entity, mountType, "turn_right");
					if (animation != null) {
						return animationState.setAndContinue(animation.getRawAnimation());
					}
					// getAnimation already falls back to generic.idle, so STOP here means the
					// model has none of the candidates.
					return PlayState.STOP;
				}

				if (turnDelta < -TURN_THRESHOLD) {
					CustomRawAnimation animation = getAnimation(player.method_6047(), entity, mountType, "turn_left");
					if (animation != null) {
						return animationState.setAndContinue(animation.getRawAnimation());
					}
					return PlayState.STOP;
				}
			}

			if (moving) {
				CustomRawAnimation animation = getAnimation(player.method_6047(), entity, mountType, "walk");
				if (animation != null) {
					return animationState.setAndContinue(animation.getRawAnimation());
				}
				return PlayState.STOP;
			}

			CustomRawAnimation animation = getAnimation(player.method_6047(), entity, mountType, "idle");
			if (animation != null) {
				return animationState.setAndContinue(animation.getRawAnimation());
			}
			return PlayState.STOP;
		};
	}

	/**
	 * Resolution order is an item variant mount_pose.<type>.<state>.hold.<item> the model
	 * contains, then the registered <type>.<state>, then generic.<state>, then generic.idle, each
	 * checked against the model. For example, a missing boat.turn_left passes over
	 * generic.turn_left, which is never registered, and lands on generic.idle. Returns null only
	 * when none exist.
	 */
	private CustomRawAnimation getAnimation(class_1799 handStack, IPlayerData entity, String mountType, String state) {
		String fullPoseId = mountType + "." + state;
		for (String itemKey : getItemAnimationCandidates(handStack)) {
			String animationId = this.getAnimationId(fullPoseId, itemKey);
			if (entity.animorph$getModel().existAnimation(animationId)) {
				// The variant is created on first match and cached, so later ticks reuse it.
				return this.createOrGetAnimations(fullPoseId, itemKey);
			}
		}

		CustomRawAnimation exact = this.animations.get(fullPoseId);
		if (exact != null && entity.animorph$getModel().existAnimation(exact.getAnimationName())) {
			return exact;
		}

		CustomRawAnimation generic = this.animations.get("generic." + state);
		if (generic != null && entity.animorph$getModel().existAnimation(generic.getAnimationName())) {
			return generic;
		}

		CustomRawAnimation idle = this.animations.get("generic.idle");
		if (idle != null && entity.animorph$getModel().existAnimation(idle.getAnimationName())) {
			return idle;
		}

		return null;
	}

	private void setupAnimations() {
		this.registerBaseAnimation("generic.idle");
		this.registerBaseAnimation("generic.walk");
		this.registerBaseAnimation("horse.idle");
		this.registerBaseAnimation("horse.walk");
		this.registerBaseAnimation("boat.idle");
		this.registerBaseAnimation("boat.walk");
		this.registerBaseAnimation("boat.turn_left");
		this.registerBaseAnimation("boat.turn_right");
	}

	private void registerBaseAnimation(String animationKey) {
		// Base animation names get the mount_pose. prefix, so horse.walk resolves to
		// mount_pose.horse.walk in the model.
		this.animations.put(animationKey, new CustomRawAnimation("mount_pose." + animationKey));
	}

	/**
	 * Returns the stored entry when present, so every tick hands back the same CustomRawAnimation
	 * instance for a given id.
	 */
	private CustomRawAnimation createOrGetAnimations(String poseId, String itemKey) {
		String animationId = this.getAnimationId(poseId, itemKey);
		if (this.animations.containsKey(animationId)) {
			return this.animations.get(animationId);
		}

		this.animations.put(animationId, new CustomRawAnimation(animationId));
		return this.animations.get(animationId);
	}

	private String getAnimationId(String poseId, String itemKey) {
		return "mount_pose." + poseId + ".hold." + itemKey;
	}

	// Any living mount uses the horse animations
	private String getMountType(class_1297 vehicle) {
		if (vehicle instanceof class_1690) {
			return "boat";
		}
		// Checked after the class_1690 test, so a class_1690 vehicle never reaches this branch.
		if (vehicle instanceof class_1309) {
			return "horse";
		}
		return "generic";
	}
}
