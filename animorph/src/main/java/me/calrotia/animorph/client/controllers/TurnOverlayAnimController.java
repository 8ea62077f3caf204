/*
 * Adds a short overlay animation when the player's body yaw changes quickly on foot. Each
 * evaluation measures the wrapped per-tick body yaw change, picks a left or right direction, and
 * prefers a fast variant for sharp turns when the model has it. The four animations are built once
 * in the constructor and only read afterwards.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;

import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

public class TurnOverlayAnimController extends CustomAnimationController {
    /**
     * Body yaw changes below 8 degrees per tick show no overlay; at 35 or more the fast variant is
     * tried first.
     */
    private static final float TURN_THRESHOLD = 8F;
    private static final float FAST_TURN_THRESHOLD = 35F;
    private final Map<String, CustomRawAnimation> animations = new HashMap<>();

    public TurnOverlayAnimController() {
        this(0);
    }

    public TurnOverlayAnimController(int transitionTicks) {
        super("turn_overlay", transitionTicks);
        setupAnimations();
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            if (interrupt(animationState)) return PlayState.STOP;

            var data = getMorphData(entity);
            if (hasEmoting(data, animationState)) return PlayState.STOP;

            var player = entity.animorph$getPlayer();
            // Riding, climbing and swimming have their own poses, so no turn overlay is laid over
            // them.
            if (player.isPassenger() || player.onClimbable() || player.isSwimming()) return PlayState.STOP;

            float bodyYawDelta = Mth.wrapDegrees(player.yBodyRot - player.yBodyRotO);
            float absBodyYawDelta = Math.abs(bodyYawDelta);
            if (absBodyYawDelta < TURN_THRESHOLD) return PlayState.STOP;

            // Positive deltas turn right. A delta of -40 gives "left", and because 40 is at least
            // 35 it tries fast_left first, then plain left if the model lacks it.
            var direction = bodyYawDelta > 0F ? "right" : "left";

            // Prefer the fast variant for sharp turns, falling back to the normal one if it is missing.
            if (absBodyYawDelta >= FAST_TURN_THRESHOLD) {
                var fast = animations.get("fast_" + direction);
                if (fast != null && entity.animorph$getModel().existAnimation(fast.getAnimationName())) {
                    // Sets the raw animation directly rather than through playAnimationVariant.
                    return animationState.setAndContinue(fast.getRawAnimation());
                }
            }

            var slow = animations.get(direction);
            if (slow != null && entity.animorph$getModel().existAnimation(slow.getAnimationName())) {
                return animationState.setAndContinue(slow.getRawAnimation());
            }

            return PlayState.STOP;
        };
    }

    private void setupAnimations() {
        animations.put("left", new CustomRawAnimation("turn_overlay.left"));
        animations.put("right", new CustomRawAnimation("turn_overlay.right"));
        animations.put("fast_left", new CustomRawAnimation("turn_overlay.fast_left"));
        animations.put("fast_right", new CustomRawAnimation("turn_overlay.fast_right"));
    }
}
