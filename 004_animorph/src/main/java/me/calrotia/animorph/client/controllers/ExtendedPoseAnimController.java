/*
 * Chooses which named pose animation a player model plays, testing states in a fixed priority
 * order: dying, sitting, climbing, flying, movement in liquid, airborne jump or fall, then the
 * current pose and its movement sub-state. The handler from createAnimationStateHandler reads raw
 * signals from the player. It smooths them with per-player counters held in UUID-keyed maps on the
 * controller, then passes pose keys to getAnimationByPriority. That lookup prefers a held-item
 * variant, then an animation the model defines, then an entry registered by setupAnimations, and
 * caches any animation it creates in the animations map. The constructor fills those fallback
 * entries before the first lookup.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;

import net.minecraft.class_1799;
import net.minecraft.class_2189;
import net.minecraft.class_2248;
import net.minecraft.class_2349;
import net.minecraft.class_2354;
import net.minecraft.class_243;
import net.minecraft.class_2544;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

public class ExtendedPoseAnimController extends CustomAnimationController {
    /**
     * The seven poses that setupAnimations registers keys for. field_18076, field_18081 and
     * field_18079 get dotted sub-keys such as idle and walk, and every other pose gets one key of
     * its lower-cased name.
     */
    private static final Set<class_4050> PLAYER_POSES = Set.of(class_4050.field_18076, class_4050.field_18077, class_4050.field_18078, class_4050.field_18079, class_4050.field_18080, class_4050.field_18081, class_4050.field_18082);
    /**
     * limbSpeed must exceed 0.1 to count as walking and 0.03 to count as crouch walking. The lower
     * value is also the minimum horizontal speed for backwards detection while the pose is
     * field_18081.
     */
    private static final float WALK_THRESHOLD = 0.1f;
    private static final float CROUCH_WALK_THRESHOLD = 0.03f;
    /**
     * Vertical speed beyond plus or minus 0.03 selects climbing up or down, and in liquid above
     * 0.03 selects the up animation. The jump animation needs upward speed above 0.12 unless the
     * jump latch is set.
     */
    private static final double CLIMB_VERTICAL_THRESHOLD = 0.03;
    private static final double JUMP_VERTICAL_THRESHOLD = 0.12;
    /**
     * After take-off the jump stays latched for 8 ticks, so the jump animation holds even once
     * upward speed drops under 0.12.
     */
    private static final int MIN_JUMP_HOLD_TICKS = 8;
    /**
     * An airborne player with no jump counts as falling when vertical speed is below -0.6 or
     * field_6017 exceeds 1.25.
     */
    private static final float FALL_VERTICAL_THRESHOLD = -0.6f;
    private static final float MIN_FALL_DISTANCE = 1.25f;
    private static final double STEP_UP_VERTICAL_THRESHOLD = 0.08;
    /**
     * A forward component below -0.02 counts as backwards. Walking ends only after 2 grace calls,
     * and backwards starts only on the 3rd consecutive call.
     */
    private static final double BACKWARDS_THRESHOLD = -0.02;
    private static final int WALK_EXIT_GRACE_FRAMES = 2;
    private static final int BACKWARDS_ENTRY_GRACE = 3;

    /**
     * Keys come in two forms. Plain keys such as "climbing.up" map to animations named with the
     * "extended_pose." prefix. Held-item animations are stored under their full id
     * "extended_pose.<pose>.hold.<item>".
     */
    private final Map<String, CustomRawAnimation> animations = new HashMap<>();
    /**
     * Smoothing state is keyed by player UUID, so each player's counters stay separate even though
     * every handler this controller creates shares these maps.
     */
    private final Map<UUID, Boolean> previousGroundStates = new HashMap<>();
    private final Map<UUID, Integer> jumpHoldUntilTicks = new HashMap<>();
    private final Map<UUID, Integer> notWalkingFrames = new HashMap<>();
    private final Map<UUID, Integer> notCrouchWalkingFrames = new HashMap<>();
    private final Map<UUID, Integer> backwardsEntryFrames = new HashMap<>();
    private final Map<UUID, Boolean> committedBackwards = new HashMap<>();

    public ExtendedPoseAnimController() {
        this(0);
    }

    /**
     * Registers the fixed keys up front, so getAnimationByPriority has cached fallbacks before the
     * first frame.
     */
    public ExtendedPoseAnimController(int transitionTime) {
        super("extended_pose", transitionTime);
        setupAnimations();
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        // Each call returns STOP when interrupted or emoting, sets exactly one animation and
        // continues when a branch matches, and returns STOP when none does.
        return animationState -> {
            if (this.interrupt(animationState)) return PlayState.STOP;
            var data = this.getMorphData(entity);
            if (this.hasEmoting(data, animationState)) return PlayState.STOP;

            var player = entity.animorph$getPlayer();
            var handStack = player.method_6047();
            var velocity = player.method_18798();
            var pose = player.method_18376();
            UUID playerId = player.method_5667();
            // Flying needs both the fly state and the permission flag; either one alone leaves the
            // player on the ground or liquid branches.
            boolean isFlying = data.isFlyState() && data.isAllowFlight();
            float limbSpeed = entity.getLimbSpeed(this.client.method_60646().method_60637(false));
            // Both smoothed flags are updated on every call, not only in the pose that uses them,
            // so each grace counter follows its raw signal without gaps.
            boolean walking = resolveWalking(playerId, limbSpeed > WALK_THRESHOLD, this.notWalkingFrames);
            boolean crouchWalking = resolveWalking(playerId, limbSpeed > CROUCH_WALK_THRESHOLD, this.notCrouchWalkingFrames);
            boolean climbing = player.method_6101();
            boolean onGround = player.method_24828();
            // On a player's first call there is no stored state, so wasOnGround equals onGround
            // and no take-off can be seen that frame. wasOnGround is read before the put further
            // down, so it always holds the previous call's state.
            boolean wasOnGround = previousGroundStates.getOrDefault(playerId, onGround);
            boolean inLiquidLocomotion = isInLiquidLocomotion(player, onGround);
            boolean onFence = isOnFence(player, onGround);
            boolean onEdge = isOnEdge(player, onGround);
            // A crouching player moves slowly, so the speed floor for backwards drops from 0.1 to
            // 0.03 in field_18081.
            float backwardsThreshold = pose.equals(class_4050.field_18081) ? CROUCH_WALK_THRESHOLD : WALK_THRESHOLD;
            boolean rawBackwards = (pose.equals(class_4050.field_18081) ? crouchWalking : walking)
                    && isMovingBackwards(player, velocity, backwardsThreshold);
            // After smoothing, backwards turns on only on the third consecutive raw-backwards
            // call, and it turns off on the first call without it.
            boolean backwards = resolveBackwards(playerId, rawBackwards);
            // Step-up is an upward push above 0.08 while grounded and walking.
            boolean stepUp = onGround && walking && velocity.field_1351 > STEP_UP_VERTICAL_THRESHOLD;

            updateJumpState(playerId, player.field_6012, onGround, wasOnGround, velocity.field_1351);
            // Example: leaving the ground at tick 100 with upward speed stores 108, so the latch
            // holds for ticks 100 through 108. The default of -1 keeps it false for a player with
            // no entry.
            boolean jumpLatched = jumpHoldUntilTicks.getOrDefault(playerId, -1) >= player.field_6012;
            previousGroundStates.put(playerId, onGround);

            // The branches below are tried in order and the first match wins. For example, a
            // player who is climbing and also flying gets the climbing animation.
            if (player.field_6213 > 0) {
                this.applyTransition(animationState, "dying");
                // The key is field_18082's lower-cased name, resolved through the same priority
                // lookup as every other branch.
                return animationState.setAndContinue(this.getAnimation(handStack, entity, class_4050.field_18082).getRawAnimation());
            }

            if (player.method_5765()) {
                this.applyTransition(animationState, "sitting");
                return animationState.setAndContinue(this.getAnimation(handStack, entity, "sitting").getRawAnimation());
            }

            if (climbing) {
                this.applyTransition(animationState, "climbing");
                return animationState.setAndContinue(getClimbingAnimation(handStack, entity, player, pose, velocity.field_1351).getRawAnimation());
            }

            if (isFlying) {
                if (!walking) {
                    this.applyTransition(animationState, "flying.idle");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, "flying", "idle").getRawAnimation());
                } else if (player.method_5624()) {
                    this.applyTransition(animationState, "flying.sprint");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, "flying", "sprint").getRawAnimation());
                } else {
                    this.applyTransition(animationState, "flying.walk");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, "flying", "walk").getRawAnimation());
                }
            }

            // Liquid movement is tested before the airborne checks, so a player off the ground in
            // liquid never gets the jump or fall animation.
            if (inLiquidLocomotion) {
                this.applyTransition(animationState, "in_water");
                return animationState.setAndContinue(getLiquidAnimation(handStack, entity, player, walking, backwards, velocity.field_1351).getRawAnimation());
            }

            // field_18079 is excluded, so that pose keeps its own animations even off the ground.
            // An airborne player who is neither jumping nor falling far enough drops through to
            // the pose branches. For example, vertical speed -0.3 with field_6017 at 0.5 matches
            // neither test.
            if (!onGround && !pose.equals(class_4050.field_18079)) {
                // The jump branch needs the latch or vertical speed above 0.12, and it is skipped
                // while method_5715 holds; such a player can still reach the fall test below.
                if ((jumpLatched || velocity.field_1351 > JUMP_VERTICAL_THRESHOLD) && !player.method_5765() && !player.method_5715()) {
                    this.applyTransition(animationState, "standing.jump");
                    return animationState.setAndContinue(getJumpAnimation(handStack, entity, player, walking, backwards).getRawAnimation());
                }

                if (velocity.field_1351 < FALL_VERTICAL_THRESHOLD || player.field_6017 > MIN_FALL_DISTANCE) {
                    this.applyTransition(animationState, "standing.fall");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, "standing", "fall").getRawAnimation());
                }
            }

            if (pose.equals(class_4050.field_18076)) {
                // on_edge.idle is not registered in advance, so it plays only when the model
                // defines it or an earlier lookup cached it; otherwise the lookup falls back to
                // standing.idle. The edge case applies only while not walking.
                if (!walking && onEdge) {
                    this.applyTransition(animationState, "on_edge.idle");
                    return animationState.setAndContinue(getAnimationByPriority(handStack, entity, "on_edge.idle", "standing.idle").getRawAnimation());
                } else if (onFence) {
                    // Walking backwards on a fence matches neither inner branch and drops through
                    // to the step-up and backwards chain below.
                    if (walking && !backwards) {
                        this.applyTransition(animationState, "on_fence.walk");
                        return animationState.setAndContinue(getAnimationByPriority(handStack, entity, "on_fence.walk", "standing.walk").getRawAnimation());
                    } else if (!walking) {
                        this.applyTransition(animationState, "on_fence.idle");
                        return animationState.setAndContinue(getAnimationByPriority(handStack, entity, "on_fence.idle", "standing.idle").getRawAnimation());
                    }
                }

                // Step-up is tested before backwards, so a backwards walk that climbs a step plays
                // step_up.
                if (stepUp) {
                    this.applyTransition(animationState, "standing.step_up");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "step_up").getRawAnimation());
                } else if (backwards) {
                    this.applyTransition(animationState, "standing.backwards");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "backwards").getRawAnimation());
                } else if (!walking) {
                    this.applyTransition(animationState, "standing.idle");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "idle").getRawAnimation());
                } else if (player.method_5624()) {
                    this.applyTransition(animationState, "standing.sprint");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "sprint").getRawAnimation());
                } else {
                    this.applyTransition(animationState, "standing.walk");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "walk").getRawAnimation());
                }
            } else if (pose.equals(class_4050.field_18081)) {
                if (backwards) {
                    this.applyTransition(animationState, "crouching.backwards");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "backwards").getRawAnimation());
                } else if (!crouchWalking) {
                    this.applyTransition(animationState, "crouching.idle");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "idle").getRawAnimation());
                } else {
                    this.applyTransition(animationState, "crouching.walk");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "walk").getRawAnimation());
                }
            } else if (pose.equals(class_4050.field_18079)) {
                if (!walking) {
                    this.applyTransition(animationState, "swimming.idle");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "idle").getRawAnimation());
                } else if (player.method_5624()) {
                    this.applyTransition(animationState, "swimming.sprint");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "sprint").getRawAnimation());
                } else {
                    this.applyTransition(animationState, "swimming.walk");
                    return animationState.setAndContinue(this.getAnimation(handStack, entity, pose, "walk").getRawAnimation());
                }
            } else if (animations.containsKey(pose.name().toLowerCase())) {
                this.applyTransition(animationState, pose.name().toLowerCase());
                return animationState.setAndContinue(this.getAnimation(handStack, entity, pose).getRawAnimation());
            }

            return PlayState.STOP;
        };
    }

    /**
     * Uses the pose's lower-cased name as the whole key.
     */
    public CustomRawAnimation getAnimation(class_1799 handStack, IPlayerData entity, class_4050 pose) {
        return this.getAnimation(handStack, entity, pose.name().toLowerCase());
    }

    /**
     * Joins the lower-cased pose name and animationId with a dot. For example, a pose whose name
     * lower-cases to "x", with "walk", gives "x.walk".
     */
    public CustomRawAnimation getAnimation(class_1799 handStack, IPlayerData entity, class_4050 entityPose, String animationId) {
        return this.getAnimation(handStack, entity, entityPose.name().toLowerCase(), animationId);
    }

    public CustomRawAnimation getAnimation(class_1799 handStack, IPlayerData entity, String poseId) {
        return getAnimationByPriority(handStack, entity, poseId);
    }

    /**
     * The string overloads only build a key. All lookup and fallback happen in
     * getAnimationByPriority with that single key.
     */
    public CustomRawAnimation getAnimation(class_1799 handStack, IPlayerData entity, String poseId, String animationId) {
        return getAnimationByPriority(handStack, entity, poseId + "." + animationId);
    }

    /**
     * Each registered key maps to a CustomRawAnimation named with the "extended_pose." prefix.
     * These entries are the third-stage fallback in getAnimationByPriority, used even when the
     * model lacks the animation.
     */
    private void setupAnimations() {
        for (var pose : PLAYER_POSES) {
            if (pose.equals(class_4050.field_18076)) {
                String idle = pose.name().toLowerCase() + ".idle";
                String walk = pose.name().toLowerCase() + ".walk";
                String sprint = pose.name().toLowerCase() + ".sprint";
                String backwards = pose.name().toLowerCase() + ".backwards";
                String jump = pose.name().toLowerCase() + ".jump";
                String fall = pose.name().toLowerCase() + ".fall";
                String stepUp = pose.name().toLowerCase() + ".step_up";

                this.animations.put(idle, new CustomRawAnimation("extended_pose." + idle));
                this.animations.put(walk, new CustomRawAnimation("extended_pose." + walk));
                this.animations.put(sprint, new CustomRawAnimation("extended_pose." + sprint));
                this.animations.put(backwards, new CustomRawAnimation("extended_pose." + backwards));
                this.animations.put(jump, new CustomRawAnimation("extended_pose." + jump));
                this.animations.put(fall, new CustomRawAnimation("extended_pose." + fall));
                this.animations.put(stepUp, new CustomRawAnimation("extended_pose." + stepUp));
            } else if (pose.equals(class_4050.field_18081)) {
                String idle = pose.name().toLowerCase() + ".idle";
                String walk = pose.name().toLowerCase() + ".walk";
                String backwards = pose.name().toLowerCase() + ".backwards";

                this.animations.put(idle, new CustomRawAnimation("extended_pose." + idle));
                this.animations.put(walk, new CustomRawAnimation("extended_pose." + walk));
                this.animations.put(backwards, new CustomRawAnimation("extended_pose." + backwards));
            } else if (pose.equals(class_4050.field_18079)) {
                String idle = pose.name().toLowerCase() + ".idle";
                String walk = pose.name().toLowerCase() + ".walk";
                String sprint = pose.name().toLowerCase() + ".sprint";

                this.animations.put(idle, new CustomRawAnimation("extended_pose." + idle));
                this.animations.put(walk, new CustomRawAnimation("extended_pose." + walk));
                this.animations.put(sprint, new CustomRawAnimation("extended_pose." + sprint));
            } else {
                String poseId = pose.name().toLowerCase();
                this.animations.put(poseId, new CustomRawAnimation("extended_pose." + poseId));
            }
        }

        // These keys belong to no pose in PLAYER_POSES but are requested directly by the sitting,
        // flying and climbing branches.
        this.animations.put("sitting", new CustomRawAnimation("extended_pose.sitting"));

        this.animations.put("flying.idle", new CustomRawAnimation("extended_pose.flying.idle"));
        this.animations.put("flying.walk", new CustomRawAnimation("extended_pose.flying.walk"));
        this.animations.put("flying.sprint", new CustomRawAnimation("extended_pose.flying.sprint"));

        this.animations.put("climbing.idle", new CustomRawAnimation("extended_pose.climbing.idle"));
        this.animations.put("climbing.up", new CustomRawAnimation("extended_pose.climbing.up"));
        this.animations.put("climbing.down", new CustomRawAnimation("extended_pose.climbing.down"));
    }

    /**
     * Caches held-item animations under their full id, so repeated lookups return the same
     * instance instead of creating one per frame.
     */
    private CustomRawAnimation createOrGetAnimations(String poseId, String itemKey) {
        String animationId = "extended_pose." + poseId + ".hold." + itemKey;
        if (this.animations.containsKey(animationId)) {
            return this.animations.get(animationId);
        }
        this.animations.put(animationId, new CustomRawAnimation(animationId));
        return this.animations.get(animationId);
    }

    /**
     * Unlike the held-item variant, this uses the bare poseId as the map key and puts the prefix
     * only in the animation name. It therefore shares keys with setupAnimations and returns those
     * registered instances.
     */
    private CustomRawAnimation createOrGetAnimation(String poseId) {
        String animationId = "extended_pose." + poseId;
        if (this.animations.containsKey(poseId)) {
            return this.animations.get(poseId);
        }
        this.animations.put(poseId, new CustomRawAnimation(animationId));
        return this.animations.get(poseId);
    }

    private String getAnimationId(String poseId, String itemKey) {
        return "extended_pose." + poseId + ".hold." + itemKey;
    }

    /**
     * For each poseId in order, it tries held-item variants in the order
     * getItemAnimationCandidates gives, then the model's plain "extended_pose.<poseId>" animation,
     * then any entry already in the map under poseId. The first hit wins, and later poseIds are
     * not consulted.
     */
    private CustomRawAnimation getAnimationByPriority(class_1799 handStack, IPlayerData entity, String... poseIds) {
        for (String poseId : poseIds) {
            for (String itemKey : getItemAnimationCandidates(handStack)) {
                String fullAnimationId = this.getAnimationId(poseId, itemKey);
                if (entity.animorph$getModel().existAnimation(fullAnimationId)) {
                    return this.createOrGetAnimations(poseId, itemKey);
                }
            }

            String directAnimationId = "extended_pose." + poseId;
            if (entity.animorph$getModel().existAnimation(directAnimationId)) {
                return this.createOrGetAnimation(poseId);
            }

            // This stage returns a registered key even when the model has no such animation. That
            // stops the search before any later fallback poseId is tried.
            CustomRawAnimation cachedAnimation = this.animations.get(poseId);
            if (cachedAnimation != null) {
                return cachedAnimation;
            }
        }

        // Reached only when no poseId matched at any of the three stages.
        return this.animations.get("standing.idle");
    }

    /**
     * Direction outranks speed: backwards beats sprint and walk, and every list ends in the
     * generic standing.jump.
     */
    private CustomRawAnimation getJumpAnimation(class_1799 handStack, IPlayerData entity, class_742 player, boolean walking, boolean backwards) {
        if (backwards) {
            return getAnimationByPriority(handStack, entity, "standing.jump.backwards", "standing.jump");
        }
        if (walking) {
            if (player.method_5624()) {
                return getAnimationByPriority(handStack, entity, "standing.jump.sprint", "standing.jump.walk", "standing.jump");
            }
            return getAnimationByPriority(handStack, entity, "standing.jump.walk", "standing.jump");
        }
        return getAnimationByPriority(handStack, entity, "standing.jump.idle", "standing.jump");
    }

    /**
     * Vertical speed picks the branch: above 0.03 climbs up, below -0.03 climbs down, and anything
     * between, such as 0.01, is idle. Crouching changes only the up and idle choices.
     */
    private CustomRawAnimation getClimbingAnimation(class_1799 handStack, IPlayerData entity, class_742 player, class_4050 pose, double verticalSpeed) {
        boolean crouching = pose.equals(class_4050.field_18081) || player.method_5715();
        if (verticalSpeed > CLIMB_VERTICAL_THRESHOLD) {
            if (crouching) {
                return getAnimationByPriority(handStack, entity, "climbing.crouching.up", "climbing.sneak", "climbing.up");
            }
            return getAnimationByPriority(handStack, entity, "climbing.up");
        }
        if (verticalSpeed < -CLIMB_VERTICAL_THRESHOLD) {
            return getAnimationByPriority(handStack, entity, "climbing.backwards", "climbing.down");
        }
        if (crouching) {
            return getAnimationByPriority(handStack, entity, "climbing.crouching.idle", "climbing.idle");
        }
        return getAnimationByPriority(handStack, entity, "climbing.idle");
    }

    /**
     * Tests run in order: rising faster than 0.03, then method_5715, then walking backwards, then
     * walking, then idle. A rising player who is also walking therefore gets the up animation.
     */
    private CustomRawAnimation getLiquidAnimation(class_1799 handStack, IPlayerData entity, class_742 player, boolean walking, boolean backwards, double verticalSpeed) {
        if (verticalSpeed > CLIMB_VERTICAL_THRESHOLD) {
            return getAnimationByPriority(handStack, entity, "in_water.up", "swimming.up", "swimming.idle");
        }
        if (player.method_5715()) {
            return getAnimationByPriority(handStack, entity, "in_water.down", "swimming.down", "swimming.idle");
        }
        if (walking && backwards) {
            return getAnimationByPriority(handStack, entity, "in_water.backwards", "swimming.backwards", "swimming.walk");
        }
        if (walking) {
            return getAnimationByPriority(handStack, entity, "in_water.walk", "in_water.forward", "swimming.walk");
        }
        return getAnimationByPriority(handStack, entity, "in_water.idle", "swimming.idle");
    }

    // Keeps reporting walking for a few frames after movement stops to avoid flickering.
    private boolean resolveWalking(UUID playerId, boolean rawWalking, Map<UUID, Integer> graceCounters) {
        if (rawWalking) {
            graceCounters.remove(playerId);
            return true;
        }

        // Counts consecutive non-walking calls. With a grace of 2, the first two return true and
        // the third returns false, and the next walking call clears the counter.
        int frames = graceCounters.merge(playerId, 1, Integer::sum);
        return frames <= WALK_EXIT_GRACE_FRAMES;
    }

    // Backwards movement only counts once it has lasted a few consecutive frames.
    private boolean resolveBackwards(UUID playerId, boolean rawBackwards) {
        if (!rawBackwards) {
            this.backwardsEntryFrames.remove(playerId);
            this.committedBackwards.put(playerId, false);
            return false;
        }

        // Once committed, backwards stays on without counting until a non-backwards call resets
        // it.
        if (Boolean.TRUE.equals(this.committedBackwards.get(playerId))) {
            return true;
        }

        // Example: three consecutive raw-backwards calls give counts 1, 2 and 3, and only the
        // third reaches BACKWARDS_ENTRY_GRACE and commits.
        int frames = this.backwardsEntryFrames.merge(playerId, 1, Integer::sum);
        if (frames >= BACKWARDS_ENTRY_GRACE) {
            this.backwardsEntryFrames.remove(playerId);
            this.committedBackwards.put(playerId, true);
            return true;
        }

        return false;
    }

    /**
     * True only off the ground, while method_5869 or method_5771 holds and method_20232 does not.
     * A player standing on the bottom of a liquid uses the normal pose branches instead.
     */
    private boolean isInLiquidLocomotion(class_742 player, boolean onGround) {
        return (player.method_5869() || player.method_5771()) && !onGround && !player.method_20232();
    }

    /**
     * True only on the ground when the block below is a class_2354, class_2544 or class_2349.
     */
    private boolean isOnFence(class_742 player, boolean onGround) {
        if (!onGround) return false;

        var block = getBlockBelow(player);
        return block instanceof class_2354 || block instanceof class_2544 || block instanceof class_2349;
    }

    /**
     * True only on the ground when the block below is a class_2189.
     */
    private boolean isOnEdge(class_742 player, boolean onGround) {
        if (!onGround) {
            return false;
        }

        return getBlockBelow(player) instanceof class_2189;
    }

    /**
     * Reads the block at the position method_10074 gives from the player's method_24515 position,
     * in the player's world.
     */
    private class_2248 getBlockBelow(class_742 player) {
        var belowPos = player.method_24515().method_10074();
        return player.method_37908().method_8320(belowPos).method_26204();
    }

    /**
     * Slow movement is rejected first. With a threshold of 0.1 the squared horizontal speed must
     * reach 0.01, so velocity components of 0.05 and 0.05, giving 0.005, return false.
     */
    private boolean isMovingBackwards(class_742 player, class_243 velocity, float movementThreshold) {
        double horizontalSpeedSq = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
        if (horizontalSpeedSq < movementThreshold * movementThreshold) return false;

        float bodyYaw = class_3532.method_17821(
                this.client.method_60646().method_60637(false),
                player.field_6220,
                player.field_6283
        );
        // 0.017453292 is π/180, converting the degree value to radians before it is passed to
        // method_15374 and method_15362.
        float bodyYawRadians = bodyYaw * 0.017453292f;
        double forwardX = -class_3532.method_15374(bodyYawRadians);
        double forwardZ = class_3532.method_15362(bodyYawRadians);
        // Projects the horizontal velocity onto (forwardX, forwardZ). For example, with forwardX 0
        // and forwardZ 1, a velocity of (0, -0.15) passes the speed check (0.0225 ≥ 0.01) and
        // gives -0.15, which is below -0.02 and counts as backwards.
        double forwardMotion = velocity.field_1352 * forwardX + velocity.field_1350 * forwardZ;

        return forwardMotion < BACKWARDS_THRESHOLD;
    }

    /**
     * Clears the latch on landing. It sets the latch only on the first airborne call after being
     * grounded with positive vertical speed, so stepping off a ledge with no upward speed never
     * latches.
     */
    private void updateJumpState(UUID playerId, int currentTick, boolean onGround, boolean wasOnGround, double verticalSpeed) {
        if (onGround) {
            jumpHoldUntilTicks.remove(playerId);
            return;
        }

        if (wasOnGround && verticalSpeed > 0.0) {
            jumpHoldUntilTicks.put(playerId, currentTick + MIN_JUMP_HOLD_TICKS);
        }
    }
}
