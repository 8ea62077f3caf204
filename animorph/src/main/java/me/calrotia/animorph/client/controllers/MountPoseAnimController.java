/*
 * Chooses a riding pose for a morphed player while they sit on a vehicle, replaying it each time
 * GeckoLib polls the state handler. The handler sorts the vehicle into a mount type, reads its yaw
 * change and horizontal velocity, and picks a state of turn_left, turn_right, walk or idle.
 * getAnimation then turns that type and state into a CustomRawAnimation that the player's model
 * actually has. The animations map is filled once by the constructor and grows lazily with
 * held-item variants, so it is shared by every evaluation of the handler.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

/**
 * Movement counts as walking only above WALK_THRESHOLD blocks per tick horizontally; turns need a
 * yaw change over TURN_THRESHOLD degrees in one tick.
 */
public class MountPoseAnimController extends CustomAnimationController {
    private static final float WALK_THRESHOLD = 0.05F;
    private static final float TURN_THRESHOLD = 8F;
    /**
     * Base poses are keyed without the "mount_pose." prefix (for example "horse.walk"), while
     * held-item variants are keyed by their full animation id, so the two key styles never clash.
     */
    private final Map<String, CustomRawAnimation> animations = new HashMap<>();

    public MountPoseAnimController() {
        this(0);
    }

    public MountPoseAnimController(int transitionTicks) {
        super("mount_pose", transitionTicks);
        setupAnimations();
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            if (interrupt(animationState)) return PlayState.STOP;

            var data = getMorphData(entity);
            if (hasEmoting(data, animationState)) return PlayState.STOP;

            var player = entity.animorph$getPlayer();
            var vehicle = player.getVehicle();
            // No vehicle means there is no riding pose to show, so this controller yields.
            if (vehicle == null) return PlayState.STOP;

            var mountType = getMountType(vehicle);
            // Wrapping keeps the delta in the -180 to 180 range across the 0/360 seam; yRotO 350
            // and yRot 5 give -345 raw, which wraps to 15 and so counts as a right turn.
            float bodyYawDelta = Mth.wrapDegrees(vehicle.getYRot() - vehicle.yRotO);
            Vec3 velocity = vehicle.getDeltaMovement();
            // Comparing squared values avoids a square root: velocity (0.03, 0, 0.04) gives
            // 0.0025, which is not greater than 0.05², so that vehicle is treated as idle.
            boolean moving = velocity.horizontalDistanceSqr() > WALK_THRESHOLD * WALK_THRESHOLD;

            // Turning is only read for boats and is checked before movement, so a boat that is
            // both moving and turning plays the turn pose.
            if (vehicle instanceof Boat) {
                if (bodyYawDelta > TURN_THRESHOLD) {
                    var animation = getAnimation(player.getMainHandItem(), entity, mountType, "turn_right");
                    return animation != null ? playAnimationVariant(animationState, animation) : PlayState.STOP;
                }

                if (bodyYawDelta < -TURN_THRESHOLD) {
                    var animation = getAnimation(player.getMainHandItem(), entity, mountType, "turn_left");
                    return animation != null ? playAnimationVariant(animationState, animation) : PlayState.STOP;
                }
            }

            if (moving) {
                var animation = getAnimation(player.getMainHandItem(), entity, mountType, "walk");
                return animation != null ? playAnimationVariant(animationState, animation) : PlayState.STOP;
            }

            var animation = getAnimation(player.getMainHandItem(), entity, mountType, "idle");
            return animation != null ? playAnimationVariant(animationState, animation) : PlayState.STOP;
        };
    }

    // Falls back from held-item variants to the exact pose, then the generic state, then generic idle.
    private CustomRawAnimation getAnimation(ItemStack handStack, IPlayerData entity, String mountType, String state) {
        var fullPoseId = mountType + "." + state;

        for (var itemKey : getItemAnimationCandidates(handStack)) {
            var animationId = getAnimationId(fullPoseId, itemKey);
            if (entity.animorph$getModel().existAnimation(animationId)) {
                // The id has already been checked against the model here, so the cached variant
                // needs no second existence check.
                return createOrGetAnimations(fullPoseId, itemKey);
            }
        }

        var exact = animations.get(fullPoseId);
        if (exact != null && entity.animorph$getModel().existAnimation(exact.getAnimationName())) {
            return exact;
        }

        var generic = animations.get("generic." + state);
        if (generic != null && entity.animorph$getModel().existAnimation(generic.getAnimationName())) {
            return generic;
        }

        var idle = animations.get("generic.idle");
        if (idle != null && entity.animorph$getModel().existAnimation(idle.getAnimationName())) {
            return idle;
        }

        return null;
    }

    private void setupAnimations() {
        registerBaseAnimation("generic.idle");
        registerBaseAnimation("generic.walk");
        registerBaseAnimation("horse.idle");
        registerBaseAnimation("horse.walk");
        registerBaseAnimation("boat.idle");
        registerBaseAnimation("boat.walk");
        registerBaseAnimation("boat.turn_left");
        registerBaseAnimation("boat.turn_right");
    }

    /**
     * The map key lacks the "mount_pose." prefix, but the animation name carries it.
     */
    private void registerBaseAnimation(String animationKey) {
        animations.put(animationKey, new CustomRawAnimation("mount_pose." + animationKey));
    }

    /**
     * Reuses the CustomRawAnimation for an id once created, so repeated evaluations do not build
     * new objects.
     */
    private CustomRawAnimation createOrGetAnimations(String key, String itemKey) {
        var animationId = getAnimationId(key, itemKey);
        if (animations.containsKey(animationId)) return animations.get(animationId);

        animations.put(animationId, new CustomRawAnimation(animationId));
        return animations.get(animationId);
    }

    private String getAnimationId(String key, String itemKey) {
        return "mount_pose." + key + ".hold." + itemKey;
    }

    /**
     * Boat is tested first; any other living vehicle shares the "horse" poses, and anything else
     * falls back to "generic".
     */
    private String getMountType(Entity vehicle) {
        if (vehicle instanceof Boat) {
            return "boat";
        }

        if (vehicle instanceof LivingEntity) {
            return "horse";
        }

        return "generic";
    }
}
