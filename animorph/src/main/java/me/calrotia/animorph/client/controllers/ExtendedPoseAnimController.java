/*
 * Picks, on every animation frame, which "extended_pose" animation a morphed player should play.
 * The state handler first gathers movement facts and updates per-player debounce and jump
 * counters, all keyed by UUID. It then goes through a fixed order of cases: dying, riding,
 * climbing, flying, liquid, airborne, and finally the current pose. Each case passes an ordered
 * list of ids to getAnimationByPriority, which returns the first one the model defines, trying
 * held-item variants before the base id. playVariant then hands that result to geckolib.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.data.CustomMorphData;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;

public class ExtendedPoseAnimController extends CustomAnimationController {

    /**
     * setupAnimations registers entries only for these poses, plus a few extra ids. A pose outside
     * this set gets no bare-name entry, so the final pose check in the handler stops instead of
     * playing.
     */
    private static final Set<Pose> PLAYER_POSES = Set.of(
            Pose.STANDING, Pose.FALL_FLYING, Pose.SLEEPING, Pose.SWIMMING, Pose.SPIN_ATTACK, Pose.CROUCHING, Pose.DYING);
    /**
     * Compared against the interpolated limb speed. Above this value a standing or swimming player
     * counts as walking.
     */
    private static final float WALK_THRESHOLD = 0.1f;
    /**
     * Lower limb-speed cutoff used for crouching, since crouched movement produces smaller limb
     * speeds.
     */
    private static final float CROUCH_WALK_THRESHOLD = 0.03f;
    /**
     * Vertical velocity in blocks per tick that separates climbing up from climbing down. Values
     * between -0.03 and 0.03 count as holding still. getLiquidAnimation reuses it as the "rising"
     * cutoff.
     */
    private static final double CLIMB_VERTICAL_THRESHOLD = 0.03;
    /**
     * Rising faster than this while airborne plays a jump even when no jump is latched.
     */
    private static final double JUMP_VERTICAL_THRESHOLD = 0.12;
    /**
     * Number of ticks a detected takeoff keeps the jump animation latched.
     */
    private static final int MIN_JUMP_HOLD_TICKS = 8;
    /**
     * An airborne player falling faster than this, or one whose fallDistance exceeds
     * MIN_FALL_DISTANCE, qualifies for the fall animation.
     */
    private static final float FALL_VERTICAL_THRESHOLD = -0.6f;
    private static final float MIN_FALL_DISTANCE = 1.25f;
    /**
     * Upward velocity on the ground while walking that is treated as stepping up onto a block.
     */
    private static final double STEP_UP_VERTICAL_THRESHOLD = 0.08;
    /**
     * Remote players count as moving backwards only when their motion along the body's facing, in
     * blocks per tick, is below this value.
     */
    private static final double BACKWARDS_THRESHOLD = -0.02;
    /**
     * Number of consecutive non-walking frames still reported as walking. Short dips in limb speed
     * therefore do not flicker between walk and idle.
     */
    private static final int WALK_EXIT_GRACE_FRAMES = 2;
    /**
     * Cache of animation objects. Base entries use short keys such as "standing.walk", while item
     * variants use the full "extended_pose.<pose>.hold.<item>" id as the key. New entries are
     * added lazily as the model is found to define them.
     */
    private final Map<String, CustomRawAnimation> animations = new HashMap<>();
    /**
     * Ground state of each player as of the previous handler call, used to detect the frame of
     * takeoff.
     */
    private final Map<UUID, Boolean> previousGroundStates = new HashMap<>();
    /**
     * Per player, the last tickCount at which the jump stays latched. There is no entry while
     * grounded.
     */
    private final Map<UUID, Integer> jumpHoldUntilTicks = new HashMap<>();
    /**
     * Consecutive frames each player has spent below WALK_THRESHOLD.
     */
    private final Map<UUID, Integer> notWalkingFrames = new HashMap<>();
    /**
     * Consecutive frames each player has spent below CROUCH_WALK_THRESHOLD, counted separately
     * from the walking counter.
     */
    private final Map<UUID, Integer> notCrouchWalkingFrames = new HashMap<>();

    public ExtendedPoseAnimController() {
        this(0);
    }

    public ExtendedPoseAnimController(final int transitionTime) {
        super("extended_pose", transitionTime);

        // The base entries must exist before any lookup, because getAnimationByPriority falls back
        // to animations.get("standing.idle").
        this.setupAnimations();
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(final IPlayerData entity) {
        return animationState -> {
            if (this.interrupt(animationState)) {
                return PlayState.STOP;
            }

            CustomMorphData data = this.getMorphData(entity);

            if (this.hasEmoting(data, animationState)) {
                return PlayState.STOP;
            }

            AbstractClientPlayer player = entity.animorph$getPlayer();
            ItemStack handStack = player.getMainHandItem();
            Vec3 velocity = player.getDeltaMovement();
            Pose pose = player.getPose();
            UUID playerId = player.getUUID();
            boolean isLocalPlayer = player.isLocalPlayer();
            // The local player's own abilities are readable on the client. Other players only
            // count as flying when the morph data has both the fly state and the allow-flight flag
            // set.
            boolean isFlying = isLocalPlayer ? player.getAbilities().flying : data.isFlyState() && data.isAllowFlight();

            float limbSpeed = entity.getLimbSpeed(this.client.getTimer().getGameTimeDeltaPartialTick(false));
            // Both debounced flags are recomputed on every call, so each grace counter advances by
            // one per frame.
            boolean walking = this.resolveWalking(playerId, limbSpeed > WALK_THRESHOLD, this.notWalkingFrames);
            boolean crouchWalking = this.resolveWalking(playerId, limbSpeed > CROUCH_WALK_THRESHOLD, this.notCrouchWalkingFrames);
            boolean sprinting = player.isSprinting();
            boolean climbing = player.onClimbable();
            boolean onGround = player.onGround();
            // On the first frame a player is seen, the default is the current state, so no takeoff
            // can be detected on that frame.
            boolean wasOnGround = this.previousGroundStates.getOrDefault(playerId, onGround);
            boolean inLiquidLocomotion = this.isInLiquidLocomotion(player, onGround);
            boolean onFence = this.isOnFence(player, onGround);
            boolean onEdge = this.isOnEdge(player, onGround);
            // The threshold only matters for remote players, where it is the minimum horizontal
            // speed considered. Crouching uses the lower crouch cutoff so slow sneaking still
            // registers.
            float backwardsThreshold = pose.equals(Pose.CROUCHING) ? CROUCH_WALK_THRESHOLD : WALK_THRESHOLD;
            boolean backwards = (pose.equals(Pose.CROUCHING) ? crouchWalking : walking)
                    && this.isMovingBackwards(player, backwardsThreshold, isLocalPlayer);
            // Example: on the ground, walking, with velocity.y 0.1 gives 0.1 > 0.08, so stepUp is
            // true.
            boolean stepUp = onGround && walking && velocity.y > STEP_UP_VERTICAL_THRESHOLD;

            this.updateJumpState(playerId, player.tickCount, onGround, wasOnGround, velocity.y);
            // The default -1 is below any tickCount, so a player with no entry is never latched.
            // Example: takeoff at tick 100 stores 108, and the jump stays latched through tick
            // 108.
            boolean jumpLatched = this.jumpHoldUntilTicks.getOrDefault(playerId, -1) >= player.tickCount;

            this.previousGroundStates.put(playerId, onGround);

            // The branches below are ordered by priority, and the first match returns. For
            // example, a dying passenger plays the dying animation, and a climbing player never
            // reaches the flying case.
            if (player.deathTime > 0) {
                this.applyTransition(animationState, "dying");

                // Pose.DYING resolves to the single id "dying" registered by setupAnimations.
                return this.playVariant(animationState, this.getAnimation(handStack, entity, Pose.DYING));
            }

            if (player.isPassenger()) {
                this.applyTransition(animationState, "sitting");

                return this.playVariant(animationState, this.getAnimation(handStack, entity, "sitting"));
            }

            if (climbing) {
                this.applyTransition(animationState, "climbing");

                return this.playVariant(animationState, this.getClimbingAnimation(handStack, entity, player, pose, velocity.y));
            }

            // An idle flyer is neither walking nor sprinting. Sprinting wins over walking when
            // both are set.
            if (isFlying) {
                if (!walking && !sprinting) {
                    this.applyTransition(animationState, "flying.idle");

                    return this.playVariant(animationState, this.getAnimation(handStack, entity, "flying", "idle"));
                }

                if (sprinting) {
                    this.applyTransition(animationState, "flying.sprint");

                    return this.playVariant(animationState, this.getAnimation(handStack, entity, "flying", "sprint"));
                }

                this.applyTransition(animationState, "flying.walk");

                return this.playVariant(animationState, this.getAnimation(handStack, entity, "flying", "walk"));
            }

            // Only players under water or in lava, off the ground, and not in the visual swim pose
            // reach this case. Swimming players fall through to the SWIMMING pose handling
            // instead.
            if (inLiquidLocomotion) {
                this.applyTransition(animationState, "in_water");

                return this.playVariant(animationState, this.getLiquidAnimation(handStack, entity, player, walking, backwards, velocity.y));
            }

            // Airborne jump/fall checks run before the pose-specific handlers.
            if (!onGround && !pose.equals(Pose.SWIMMING)) {
                // Either a recent latched takeoff or a strong upward speed qualifies. Holding the
                // sneak key suppresses the jump.
                if ((jumpLatched || velocity.y > JUMP_VERTICAL_THRESHOLD) && !player.isPassenger() && !player.isShiftKeyDown()) {
                    this.applyTransition(animationState, "standing.jump");

                    return this.playVariant(animationState,
                            this.getJumpAnimation(handStack, entity, player, walking, backwards, sprinting));
                }

                // The fall case only applies when the model defines some standing.fall id. Without
                // one, the frame falls through to the pose cases, so a falling player keeps the
                // normal standing animation. Example: fallDistance 1.5 > 1.25 qualifies.
                if ((velocity.y < FALL_VERTICAL_THRESHOLD || player.fallDistance > MIN_FALL_DISTANCE)
                        && this.hasAnimation(handStack, entity, "standing.fall")) {
                    this.applyTransition(animationState, "standing.fall");

                    return this.playVariant(animationState, this.getAnimation(handStack, entity, "standing", "fall"));
                }
            }

            if (pose.equals(Pose.STANDING)) {
                // Idle on the ground, with air at the block position below the player's feet
                // position. This means the collision box is still resting on a neighbouring block.
                if (!walking && onEdge) {
                    this.applyTransition(animationState, "on_edge.idle");

                    return this.playVariant(animationState,
                            this.getAnimationByPriority(handStack, entity, "on_edge.idle", "standing.idle"));
                }

                // Walking backwards on a fence matches neither inner case and falls through to the
                // later standing cases.
                if (onFence) {
                    if (walking && !backwards) {
                        this.applyTransition(animationState, "on_fence.walk");

                        return this.playVariant(animationState,
                                this.getAnimationByPriority(handStack, entity, "on_fence.walk", "standing.walk"));
                    }

                    if (!walking) {
                        this.applyTransition(animationState, "on_fence.idle");

                        return this.playVariant(animationState,
                                this.getAnimationByPriority(handStack, entity, "on_fence.idle", "standing.idle"));
                    }
                }

                // Sprinting adds standing.sprint as a fallback before walk, so a sprinting step-up
                // without its own animation keeps the sprint look.
                if (stepUp) {
                    this.applyTransition(animationState, "standing.step_up");

                    if (sprinting) {
                        return this.playVariant(animationState,
                                this.getAnimationByPriority(handStack, entity, "standing.step_up", "standing.sprint", "standing.walk", "standing.idle"));
                    }

                    return this.playVariant(animationState,
                            this.getAnimationByPriority(handStack, entity, "standing.step_up", "standing.walk", "standing.idle"));
                }

                if (backwards) {
                    this.applyTransition(animationState, "standing.backwards");

                    return this.playVariant(animationState,
                            this.getAnimationByPriority(handStack, entity, "standing.backwards", "standing.walk", "standing.idle"));
                }

                // getAnimation(pose, "idle") resolves to "standing.idle" for this pose.
                if (!walking && !sprinting) {
                    this.applyTransition(animationState, "standing.idle");

                    return this.playVariant(animationState, this.getAnimation(handStack, entity, pose, "idle"));
                }

                if (sprinting) {
                    this.applyTransition(animationState, "standing.sprint");

                    return this.playVariant(animationState,
                            this.getAnimationByPriority(handStack, entity, "standing.sprint", "standing.walk", "standing.idle"));
                }

                this.applyTransition(animationState, "standing.walk");

                return this.playVariant(animationState,
                        this.getAnimationByPriority(handStack, entity, "standing.walk", "standing.idle"));
            }
            // Crouching uses the more sensitive crouchWalking flag, and a backwards check takes
            // precedence over it.
            if (pose.equals(Pose.CROUCHING)) {
                if (backwards) {
                    this.applyTransition(animationState, "crouching.backwards");

                    return this.playVariant(animationState,
                            this.getAnimationByPriority(handStack, entity, "crouching.backwards", "crouching.walk", "crouching.idle", "standing.idle"));
                }

                if (!crouchWalking) {
                    this.applyTransition(animationState, "crouching.idle");

                    return this.playVariant(animationState, this.getAnimation(handStack, entity, pose, "idle"));
                }
                else {
                    this.applyTransition(animationState, "crouching.walk");

                    return this.playVariant(animationState,
                            this.getAnimationByPriority(handStack, entity, "crouching.walk", "crouching.idle", "standing.idle"));
                }
            }
            if (pose.equals(Pose.SWIMMING)) {
                if (!walking && !sprinting) {
                    this.applyTransition(animationState, "swimming.idle");

                    return this.playVariant(animationState, this.getAnimation(handStack, entity, pose, "idle"));
                }

                if (sprinting) {
                    this.applyTransition(animationState, "swimming.sprint");

                    return this.playVariant(animationState,
                            this.getAnimationByPriority(handStack, entity, "swimming.sprint", "swimming.walk", "swimming.idle", "standing.idle"));
                }

                this.applyTransition(animationState, "swimming.walk");

                return this.playVariant(animationState,
                        this.getAnimationByPriority(handStack, entity, "swimming.walk", "swimming.idle", "standing.idle"));
            }

            // The remaining registered poses, for example sleeping or fall_flying, play their
            // bare-name entry, and the transition uses the same name.
            if (this.animations.containsKey(pose.name().toLowerCase(Locale.ROOT))) {
                this.applyTransition(animationState, pose.name().toLowerCase(Locale.ROOT));

                return this.playVariant(animationState, this.getAnimation(handStack, entity, pose));
            }

            // Any pose that reaches here has no registered entry, so the controller stops.
            return PlayState.STOP;
        };
    }

    /**
     * Passes the chosen animation's name through resolveVariant. The raw animation it returns is
     * what is actually set on the controller, and the handler then continues.
     */
    private PlayState playVariant(final AnimationState<IPlayerData> animationState, final CustomRawAnimation animation) {
        // Resolve a variant of the base animation at play time.
        return animationState.setAndContinue(
                this.resolveVariant(animationState, animation.getAnimationName()).getRawAnimation());
    }

    /**
     * Every getAnimation overload builds one id and delegates to getAnimationByPriority. Pose
     * names are lowercased with Locale.ROOT, so the id does not depend on the default locale.
     * Example: Pose.CROUCHING with "idle" becomes "crouching.idle".
     */
    public CustomRawAnimation getAnimation(final ItemStack handStack, final IPlayerData entity, final Pose pose) {
        return this.getAnimation(handStack, entity, pose.name().toLowerCase(Locale.ROOT));
    }

    public CustomRawAnimation getAnimation(final ItemStack handStack, final IPlayerData entity, final Pose entityPose,
            final String animationId) {
        return this.getAnimation(handStack, entity, entityPose.name().toLowerCase(Locale.ROOT), animationId);
    }

    public CustomRawAnimation getAnimation(final ItemStack handStack, final IPlayerData entity, final String poseId) {
        return this.getAnimationByPriority(handStack, entity, poseId);
    }

    public CustomRawAnimation getAnimation(final ItemStack handStack, final IPlayerData entity, final String poseId,
            final String animationId) {
        return this.getAnimationByPriority(handStack, entity, poseId + "." + animationId);
    }

    /**
     * Registers the base entries under short keys, each with the "extended_pose." prefix in its
     * animation name. Example: the key "standing.jump" maps to "extended_pose.standing.jump".
     */
    private void setupAnimations() {
        for (var pose : PLAYER_POSES) {
            if (pose.equals(Pose.STANDING)) {
                String animId = pose.name().toLowerCase(Locale.ROOT) + ".idle";

                String walkAnimId = pose.name().toLowerCase(Locale.ROOT) + ".walk";

                String sprintAnimId = pose.name().toLowerCase(Locale.ROOT) + ".sprint";

                String backWalkAnimId = pose.name().toLowerCase(Locale.ROOT) + ".backwards";

                String jumpAnimId = pose.name().toLowerCase(Locale.ROOT) + ".jump";

                String fallAnimId = pose.name().toLowerCase(Locale.ROOT) + ".fall";

                String stepAnimId = pose.name().toLowerCase(Locale.ROOT) + ".step_up";

                this.animations.put(animId, new CustomRawAnimation("extended_pose." + animId));

                this.animations.put(walkAnimId, new CustomRawAnimation("extended_pose." + walkAnimId));

                this.animations.put(sprintAnimId, new CustomRawAnimation("extended_pose." + sprintAnimId));

                this.animations.put(backWalkAnimId, new CustomRawAnimation("extended_pose." + backWalkAnimId));

                this.animations.put(jumpAnimId, new CustomRawAnimation("extended_pose." + jumpAnimId));

                this.animations.put(fallAnimId, new CustomRawAnimation("extended_pose." + fallAnimId));

                this.animations.put(stepAnimId, new CustomRawAnimation("extended_pose." + stepAnimId));
            }
            else if (pose.equals(Pose.CROUCHING)) {
                String animId = pose.name().toLowerCase(Locale.ROOT) + ".idle";

                String walkAnimId = pose.name().toLowerCase(Locale.ROOT) + ".walk";

                String backWalkAnimId = pose.name().toLowerCase(Locale.ROOT) + ".backwards";

                this.animations.put(animId, new CustomRawAnimation("extended_pose." + animId));

                this.animations.put(walkAnimId, new CustomRawAnimation("extended_pose." + walkAnimId));

                this.animations.put(backWalkAnimId, new CustomRawAnimation("extended_pose." + backWalkAnimId));
            }

            else if (pose.equals(Pose.SWIMMING)) {
                String animId = pose.name().toLowerCase(Locale.ROOT) + ".idle";

                String walkAnimId = pose.name().toLowerCase(Locale.ROOT) + ".walk";

                String sprintAnimId = pose.name().toLowerCase(Locale.ROOT) + ".sprint";

                this.animations.put(animId, new CustomRawAnimation("extended_pose." + animId));

                this.animations.put(walkAnimId, new CustomRawAnimation("extended_pose." + walkAnimId));

                this.animations.put(sprintAnimId, new CustomRawAnimation("extended_pose." + sprintAnimId));
            }
            else {
                // The remaining poses in PLAYER_POSES get a single entry under their bare
                // lowercase name, such as "sleeping".
                String poseId = pose.name().toLowerCase(Locale.ROOT);

                this.animations.put(poseId, new CustomRawAnimation("extended_pose." + poseId));
            }
        }

        // These ids are not tied to a Pose value and are selected by the handler's own checks.
        this.animations.put("sitting", new CustomRawAnimation("extended_pose.sitting"));

        this.animations.put("flying.idle", new CustomRawAnimation("extended_pose.flying.idle"));

        this.animations.put("flying.walk", new CustomRawAnimation("extended_pose.flying.walk"));

        this.animations.put("flying.sprint", new CustomRawAnimation("extended_pose.flying.sprint"));

        this.animations.put("climbing.idle", new CustomRawAnimation("extended_pose.climbing.idle"));

        this.animations.put("climbing.up", new CustomRawAnimation("extended_pose.climbing.up"));

        this.animations.put("climbing.down", new CustomRawAnimation("extended_pose.climbing.down"));
    }

    /**
     * Item variants are cached under their full id. Repeated lookups therefore return the same
     * object instead of creating a new one each frame.
     */
    private CustomRawAnimation createOrGetAnimations(final String poseId, final String itemKey) {
        String animationId = "extended_pose." + poseId + ".hold." + itemKey;

        if (this.animations.containsKey(animationId)) {
            return this.animations.get(animationId);
        }

        this.animations.put(animationId, new CustomRawAnimation(animationId));

        return this.animations.get(animationId);
    }

    /**
     * Base entries are cached under the short pose id, so ids registered by setupAnimations are
     * reused as is. Only ids unknown to the cache, such as "climbing.crouching.up", are created
     * here.
     */
    private CustomRawAnimation createOrGetAnimation(final String poseId) {
        String animationId = "extended_pose." + poseId;

        if (this.animations.containsKey(poseId)) {
            return this.animations.get(poseId);
        }

        this.animations.put(poseId, new CustomRawAnimation(animationId));

        return this.animations.get(poseId);
    }

    private String getAnimationId(final String poseId, final String itemKey) {
        return "extended_pose." + poseId + ".hold." + itemKey;
    }

    /**
     * Follows the same lookup order as getAnimationByPriority and reports whether any id, item
     * variant or base, exists in the model. Unlike that method, it neither creates cache entries
     * nor falls back to standing.idle.
     */
    private boolean hasAnimation(final ItemStack handStack, final IPlayerData entity, final String... poseIds) {
        for (String poseId : poseIds) {
            for (String itemKey : this.getItemAnimationCandidates(handStack)) {
                if (entity.animorph$getModel().existAnimation(this.getAnimationId(poseId, itemKey))) {
                    return true;
                }
            }

            if (entity.animorph$getModel().existAnimation("extended_pose." + poseId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each id in order, tries every item candidate from getItemAnimationCandidates and then
     * the base id, and returns the first match the model defines. Example: for ("standing.sprint",
     * "standing.walk") where the model has only "extended_pose.standing.walk", the cached
     * "standing.walk" entry is returned. If nothing matches, or no ids are given, the result is
     * the standing.idle entry even when the model lacks that animation.
     */
    private CustomRawAnimation getAnimationByPriority(final ItemStack handStack, final IPlayerData entity, final String... poseIds) {
        for (String poseId : poseIds) {
            for (String itemKey : this.getItemAnimationCandidates(handStack)) {
                String fullAnimationId = this.getAnimationId(poseId, itemKey);

                if (entity.animorph$getModel().existAnimation(fullAnimationId)) {
                    return this.createOrGetAnimations(poseId, itemKey);
                }
            }

            // Fallback to base id only when per-item variant does not exist.
            String directAnimationId = "extended_pose." + poseId;

            if (entity.animorph$getModel().existAnimation(directAnimationId)) {
                return this.createOrGetAnimation(poseId);
            }
        }

        return this.animations.get("standing.idle");
    }

    /**
     * Backwards takes precedence over walking, and sprinting is only consulted while walking. Each
     * list ends in the matching ground animation, so a model without jump animations keeps its
     * ground look.
     */
    private CustomRawAnimation getJumpAnimation(final ItemStack handStack, final IPlayerData entity,
            final AbstractClientPlayer player, final boolean walking, final boolean backwards, final boolean sprinting) {
        if (backwards) {
            return this.getAnimationByPriority(handStack, entity,
                    "standing.jump.backwards", "standing.jump", "standing.backwards", "standing.walk", "standing.idle");
        }

        if (walking) {
            if (sprinting) {
                return this.getAnimationByPriority(handStack, entity,
                        "standing.jump.sprint", "standing.jump.walk", "standing.jump", "standing.sprint", "standing.walk", "standing.idle");
            }

            return this.getAnimationByPriority(handStack, entity,
                    "standing.jump.walk", "standing.jump", "standing.walk", "standing.idle");
        }

        return this.getAnimationByPriority(handStack, entity,
                "standing.jump.idle", "standing.jump", "standing.idle");
    }

    /**
     * Crouching comes from either the pose or the sneak key. Example: a velocity.y of 0.05 exceeds
     * 0.03 and selects up, and -0.05 selects down whether or not the player is crouching.
     */
    private CustomRawAnimation getClimbingAnimation(final ItemStack handStack, final IPlayerData entity,
            final AbstractClientPlayer player, final Pose pose, final double verticalSpeed) {
        boolean crouching = pose.equals(Pose.CROUCHING) || player.isShiftKeyDown();

        if (verticalSpeed > CLIMB_VERTICAL_THRESHOLD) {
            if (crouching) {
                return this.getAnimationByPriority(handStack, entity,
                        "climbing.crouching.up", "climbing.sneak", "climbing.up");
            }

            return this.getAnimationByPriority(handStack, entity, "climbing.up");
        }

        if (verticalSpeed < -CLIMB_VERTICAL_THRESHOLD) {
            return this.getAnimationByPriority(handStack, entity, "climbing.backwards", "climbing.down");
        }

        if (crouching) {
            return this.getAnimationByPriority(handStack, entity, "climbing.crouching.idle", "climbing.idle");
        }

        return this.getAnimationByPriority(handStack, entity, "climbing.idle");
    }

    /**
     * Rising comes first, then the sneak key as "down", then walking backwards, forward walking,
     * and idle. A player who is sneaking while walking therefore gets the down animation.
     */
    private CustomRawAnimation getLiquidAnimation(final ItemStack handStack, final IPlayerData entity,
            final AbstractClientPlayer player, final boolean walking, final boolean backwards, final double verticalSpeed) {
        if (verticalSpeed > CLIMB_VERTICAL_THRESHOLD) {
            return this.getAnimationByPriority(handStack, entity, "in_water.up", "swimming.up", "swimming.idle");
        }

        if (player.isShiftKeyDown()) {
            return this.getAnimationByPriority(handStack, entity, "in_water.down", "swimming.down", "swimming.idle");
        }

        if (walking && backwards) {
            return this.getAnimationByPriority(handStack, entity, "in_water.backwards", "swimming.backwards", "swimming.walk");
        }

        if (walking) {
            return this.getAnimationByPriority(handStack, entity, "in_water.walk", "in_water.forward", "swimming.walk");
        }

        return this.getAnimationByPriority(handStack, entity, "in_water.idle", "swimming.idle");
    }

    /**
     * Example with WALK_EXIT_GRACE_FRAMES of 2: the counter reads 1, 2, 3 on successive
     * non-walking frames, giving true, true, false. Any walking frame removes the counter, so the
     * next stop starts again from 1.
     */
    private boolean resolveWalking(final UUID playerId, final boolean rawWalking, final Map<UUID, Integer> graceCounters) {
        if (rawWalking) {
            graceCounters.remove(playerId);

            return true;
        }

        // merge inserts 1 when absent and otherwise adds 1, so the count keeps rising for as long
        // as the player stays still.
        int frames = graceCounters.merge(playerId, 1, Integer::sum);

        return frames <= WALK_EXIT_GRACE_FRAMES;
    }

    private boolean isInLiquidLocomotion(final AbstractClientPlayer player, final boolean onGround) {
        return (player.isUnderWater() || player.isInLava()) && !onGround && !player.isVisuallySwimming();
    }

    /**
     * Only a grounded player can be on a fence. The block checked is the one below the player's
     * block position, so standing on a fence, wall or fence gate matches.
     */
    private boolean isOnFence(final AbstractClientPlayer player, final boolean onGround) {
        if (!onGround) {
            return false;
        }

        Block block = this.getBlockBelow(player);

        return block instanceof FenceBlock || block instanceof WallBlock || block instanceof FenceGateBlock;
    }

    private boolean isOnEdge(final AbstractClientPlayer player, final boolean onGround) {
        if (!onGround) {
            return false;
        }

        return this.getBlockBelow(player) instanceof AirBlock;
    }

    private Block getBlockBelow(final AbstractClientPlayer player) {
        BlockPos belowPos = player.blockPosition().below();

        return player.level().getBlockState(belowPos).getBlock();
    }

    /**
     * For the local player, the forward input zza is read directly. Other players have no input on
     * this client, so their direction is derived from the change in position relative to body yaw.
     */
    private boolean isMovingBackwards(final AbstractClientPlayer player, final float movementThreshold, final boolean isLocalPlayer) {
        if (isLocalPlayer) {
            return player.zza < 0f;
        }

        // Position change since the previous tick, in blocks.
        double deltaX = player.getX() - player.xo;
        double deltaZ = player.getZ() - player.zo;
        double horizontalSpeedSq = deltaX * deltaX + deltaZ * deltaZ;

        // Squared values are compared to avoid a square root. Example: a threshold of 0.1 becomes
        // 0.01, and a delta of (0.05, 0.05) gives 0.005, so the motion is too slow to count.
        if (horizontalSpeedSq < movementThreshold * movementThreshold) {
            return false;
        }

        // Body yaw is interpolated at the same partial tick as the limb speed, so the result
        // matches what is rendered.
        float bodyYaw = Mth.rotLerp(this.client.getTimer().getGameTimeDeltaPartialTick(false),
                player.yBodyRotO, player.yBodyRot);
        float bodyYawRadians = bodyYaw * ((float) Math.PI / 180F);
        // In Minecraft's coordinates, a yaw of 0 faces +Z, giving forward (0, 1). Moving by deltaZ
        // -0.1 then yields forwardMotion -0.1 < -0.02, which counts as backwards.
        double forwardX = -Mth.sin(bodyYawRadians);
        double forwardZ = Mth.cos(bodyYawRadians);
        double forwardMotion = deltaX * forwardX + deltaZ * forwardZ;

        return forwardMotion < BACKWARDS_THRESHOLD;
    }

    /**
     * Called once per handler frame, while the deadline is measured in game ticks.
     */
    private void updateJumpState(final UUID playerId, final int currentTick, final boolean onGround,
            final boolean wasOnGround, final double verticalSpeed) {
        // Latch the jump for a few ticks after takeoff; cleared on landing.
        if (onGround) {
            this.jumpHoldUntilTicks.remove(playerId);

            return;
        }

        // Takeoff is only recognised on the first airborne frame after being grounded while moving
        // up. Later airborne frames leave the stored deadline unchanged.
        if (wasOnGround && verticalSpeed > 0.0) {
            this.jumpHoldUntilTicks.put(playerId, currentTick + MIN_JUMP_HOLD_TICKS);
        }
    }
}
