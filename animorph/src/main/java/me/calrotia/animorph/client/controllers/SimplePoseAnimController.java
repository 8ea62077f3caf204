/*
 * Picks a whole-body pose animation for a morphed player from their vehicle, death, flight,
 * movement and vanilla Pose. The handler picks a key in a fixed order, and getAnimation turns that
 * key into a held-item variant the model has or the base animation registered for it. Base
 * animations are created once in the constructor from PLAYER_POSES plus "idle" and "flying";
 * held-item variants are added to the same map the first time they are found.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

public class SimplePoseAnimController extends CustomAnimationController {
    /**
     * Only these poses get base animations; any other Pose returns STOP from the handler.
     */
    private static final Set<Pose> PLAYER_POSES = Set.of(
            Pose.STANDING, Pose.SITTING, Pose.FALL_FLYING,
            Pose.SLEEPING, Pose.SWIMMING, Pose.SPIN_ATTACK,
            Pose.CROUCHING, Pose.DYING
    );
    private final Map<String, CustomRawAnimation> animations = new HashMap<>();

    public SimplePoseAnimController() {
        this(0);
    }

    public SimplePoseAnimController(int transitionLength) {
        super("simple_pose", transitionLength);

        setupAnimations();
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            if (interrupt(animationState)) return PlayState.STOP;

            var data = getMorphData(entity);
            if (hasEmoting(data, animationState)) return PlayState.STOP;

            var player = entity.animorph$getPlayer();
            var item = player.getMainHandItem();
            // Flying requires both the fly state and permission to fly.
            boolean isFlying = data.isFlyState() && data.isAllowFlight();
            // The partial tick smooths limb speed between ticks; above 0.1 the player counts as
            // walking.
            float limbSwingSpeed = entity.getLimbSpeed(client.getTimer().getGameTimeDeltaPartialTick(false));
            boolean playerWalking = limbSwingSpeed > 0.1F;
            var playerPose = player.getPose();


            // Earlier branches win: a passenger always sits and a dying player always plays dying,
            // whatever their pose. A standing player with limb speed 0.3 skips idle and reaches
            // the pose branch, which plays "standing".
            if (player.isPassenger()) {
                return playAnimationVariant(animationState, getAnimation(entity, item, Pose.SITTING));
            } else if (player.deathTime > 0) {
                return playAnimationVariant(animationState, getAnimation(entity, item, Pose.DYING));
            } else if (isFlying) {
                return playAnimationVariant(animationState, getAnimation(entity, item, "flying"));
            } else if (!playerWalking && playerPose.equals(Pose.STANDING)) {
                return playAnimationVariant(animationState, getAnimation(entity, item, "idle"));
            } else if (animations.containsKey(playerPose.name().toLowerCase(Locale.ROOT))) {
                return playAnimationVariant(animationState, getAnimation(entity, item, playerPose));
            }

            return PlayState.STOP;
        };
    }

    /**
     * The map key is the lowercase enum name, so Pose.FALL_FLYING becomes "fall_flying".
     */
    public CustomRawAnimation getAnimation(IPlayerData entity, ItemStack itemStack, Pose pose) {
        return getAnimation(entity, itemStack, pose.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the first held-item variant the model has, else the base entry for key, or null if
     * key was never registered. The handler only passes registered keys.
     */
    public CustomRawAnimation getAnimation(IPlayerData entity, ItemStack handStack, String key) {
        for (var itemKey : getItemAnimationCandidates(handStack)) {
            var animationId = getAnimationId(key, itemKey);
            if (entity.animorph$getModel().existAnimation(animationId)) {
                return createOrGetAnimations(key, itemKey);
            }
        }

        return animations.get(key);
    }

    private void setupAnimations() {
        for (var pose : PLAYER_POSES) {
            var key = pose.name().toLowerCase(Locale.ROOT);
            // Map key "crouching" maps to animation name "pose.crouching".
            animations.put(key, new CustomRawAnimation("pose." + key));
        }

        animations.put("idle", new CustomRawAnimation("pose.idle"));
        animations.put("flying", new CustomRawAnimation("pose.flying"));
    }

    /**
     * Variants are keyed by their full id, such as "pose.idle.hold.<itemKey>", and created once
     * then reused.
     */
    private CustomRawAnimation createOrGetAnimations(String key, String itemKey) {
        var animationId = "pose." + key + ".hold." + itemKey;
        if (animations.containsKey(animationId)) return animations.get(animationId);

        animations.put(animationId, new CustomRawAnimation(animationId));
        return animations.get(animationId);
    }

    private String getAnimationId(String key, String itemKey) {
        return "pose." + key + ".hold." + itemKey;
    }
}
