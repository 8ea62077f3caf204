/*
 * Binds Molang query names used in GeckoLib animation expressions to live values read from the
 * player currently being animated. register() declares twelve placeholder variables, adds
 * comparison and logic functions to the parser, then binds a supplier to each query name. The
 * suppliers read mutable fields rather than capturing a player, so applyQueries must set those
 * fields before any expression reads a query. Until then currentPlayer and the other context
 * fields are null. Extra queries added through addQuery run at the end of each applyQueries call,
 * after the shared context has been updated.
 */
package me.calrotia.animorph.client.molang;

import static software.bernie.geckolib.util.RenderUtil.booleanToFloat;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleSupplier;

import me.calrotia.animorph.client.interfaces.ICustomMolangQuery;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.math.AndFunction;
import me.calrotia.animorph.client.models.math.EqFunction;
import me.calrotia.animorph.client.models.math.GtFunction;
import me.calrotia.animorph.client.models.math.GteFunction;
import me.calrotia.animorph.client.models.math.LtFunction;
import me.calrotia.animorph.client.models.math.LteFunction;
import me.calrotia.animorph.client.models.math.NeqFunction;
import me.calrotia.animorph.client.models.math.NotFunction;
import me.calrotia.animorph.client.models.math.OrFunction;
import me.calrotia.animorph.client.utils.GeckoUtils;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.loading.math.MathParser;
import software.bernie.geckolib.loading.math.MolangQueries;
import software.bernie.geckolib.loading.math.value.Variable;

public class MolangQueriesRegistry {
    private final Minecraft client = Minecraft.getInstance();
    /**
     * Extra per-frame queries kept in a hash set, so an equal query added twice is stored once and
     * the set is applied in no fixed order.
     */
    private final Set<ICustomMolangQuery> queries = Sets.newHashSet();
    /**
     * Context for the animation being evaluated, overwritten by every applyQueries call; suppliers
     * read these lazily, so each value reflects the most recent call.
     */
    private AbstractClientPlayer currentPlayer;
    private IPlayerData currentPlayerModel;
    private PlayerMorphModel currentModel;
    private AnimationState<? extends IPlayerData> currentAnimationState;
    /**
     * Fraction of the way between two game ticks, used to interpolate rotations and timers
     * smoothly.
     */
    private float currentTickDelta;
    /**
     * Animation time in ticks; life_time divides by 20, so 100 ticks reads as 5.0 seconds.
     */
    private double currentAnimTime;

    /**
     * The placeholder variables are created before suppliers are bound, so the twelve names in
     * registerCustomVariables exist with value 0 before their suppliers are attached.
     */
    public void register() {
        registerCustomVariables();
        registerCustomFunctions();
        bindVariableSuppliers();
    }

    private void bindVariableSuppliers() {
        MathParser.setVariable("query.life_time", () -> currentAnimTime / 20.0);
        MathParser.setVariable("query.actor_count", () -> currentPlayer.clientLevel.getEntityCount());
        // Total day time is scaled by the 24000-tick day length and not wrapped here, e.g. 6000
        // reads 0.25 and 30000 reads 1.25.
        MathParser.setVariable("query.time_of_day", () -> currentPlayer.clientLevel.getDayTime() / 24000f);
        MathParser.setVariable("query.moon_phase", () -> currentPlayer.clientLevel.getMoonPhase());
        // Straight-line distance in blocks from the render camera to the player's position.
        MathParser.setVariable("query.distance_from_camera", () -> client.gameRenderer.getMainCamera().getPosition().distanceTo(currentPlayer.position()));
        MathParser.setVariable("query.is_on_ground", () -> booleanToFloat(currentPlayer.onGround()));
        MathParser.setVariable("query.is_in_water", () -> booleanToFloat(currentPlayer.isInWater()));
        MathParser.setVariable("query.is_in_water_or_rain", () -> booleanToFloat(currentPlayer.isInWaterRainOrBubble()));
        MathParser.setVariable("query.health", () -> currentPlayer.getHealth());
        MathParser.setVariable("query.max_health", () -> currentPlayer.getMaxHealth());
        MathParser.setVariable("query.is_on_fire", () -> booleanToFloat(currentPlayer.isOnFire()));
        MathParser.setVariable("query.ground_speed", () -> currentPlayerModel.getLimbSpeed(currentTickDelta));
        // Raw difference between this tick's yaw and the previous tick's yaw, with no partial-tick
        // interpolation.
        MathParser.setVariable("query.yaw_speed", () -> currentPlayer.getYRot() - currentPlayer.yRotO);

        // From here on the bindings go through setCustomVariable, which makes the same setVariable
        // call.
        setCustomVariable("query.controller_speed", () -> currentAnimationState.getController().getAnimationSpeed());
        setCustomVariable("query.cardinal_player_facing", () -> currentPlayer.getDirection().ordinal());
        setCustomVariable("query.frame_alpha", () -> currentTickDelta);
        setCustomVariable("query.has_cape", () -> booleanToFloat(currentPlayer.getSkin().capeTexture() != null));
        setCustomVariable("query.is_first_person", () -> booleanToFloat(client.options.getCameraType().equals(CameraType.FIRST_PERSON)));
        setCustomVariable("query.time_stamp", () -> currentPlayer.clientLevel.getGameTime());
        setCustomVariable("query.player_level", () -> currentPlayer.experienceLevel);
        setCustomVariable("query.body_x_rotation", () -> currentPlayer.getViewXRot(currentTickDelta));
        setCustomVariable("query.body_y_rotation", () -> Mth.lerp(currentTickDelta, currentPlayer.yBodyRotO, currentPlayer.yBodyRot));
        setCustomVariable("query.cardinal_facing", () -> currentPlayer.getDirection().get3DDataValue());
        setCustomVariable("query.cardinal_facing_2d", () -> { // Up and down have no 2D facing and report 6
            // A 3D value of 0 or 1 becomes 6, while horizontal directions pass through, e.g. NORTH
            // (2) stays 2.
            int id = currentPlayer.getDirection().get3DDataValue();
            return id < 2 ? 6 : id;
        });
        setCustomVariable("query.get_actor_info_id", () -> currentPlayer.getId());
        // Counts armor slots holding a non-empty stack, e.g. helmet and boots give 2.
        setCustomVariable("query.equipment_count", () -> Arrays.stream(EquipmentSlot.values()).filter(EquipmentSlot::isArmor).filter(s -> !currentPlayer.getItemBySlot(s).isEmpty()).count());
        setCustomVariable("query.has_collision", () -> booleanToFloat(!currentPlayer.noPhysics));
        setCustomVariable("query.has_gravity", () -> booleanToFloat(!currentPlayer.isNoGravity()));
        // True when any passenger satisfies isAlwaysTicking.
        setCustomVariable("query.has_player_rider", () -> booleanToFloat(currentPlayer.hasPassenger(Entity::isAlwaysTicking)));
        setCustomVariable("query.has_rider", () -> booleanToFloat(currentPlayer.isVehicle()));
        setCustomVariable("query.is_alive", () -> booleanToFloat(currentPlayer.isAlive()));
        // Reports 1 only while the air supply is full, so losing any air underwater drops it to 0.
        setCustomVariable("query.is_breathing", () -> booleanToFloat(currentPlayer.getAirSupply() >= currentPlayer.getMaxAirSupply()));
        setCustomVariable("query.is_fire_immune", () -> booleanToFloat(currentPlayer.fireImmune()));
        setCustomVariable("query.is_invisible", () -> booleanToFloat(currentPlayer.isInvisible()));
        setCustomVariable("query.is_in_contact_with_water", () -> booleanToFloat(currentPlayer.isInWaterRainOrBubble()));
        setCustomVariable("query.is_in_lava", () -> booleanToFloat(currentPlayer.isInLava()));
        // Uses the same 0.01 limb-speed threshold as movement_direction, so the two queries agree
        // on whether the player is moving.
        setCustomVariable("query.is_moving", () -> booleanToFloat(currentPlayerModel.getLimbSpeed(currentTickDelta) > 0.01f));
        setCustomVariable("query.is_riding", () -> booleanToFloat(currentPlayer.isPassenger()));
        setCustomVariable("query.is_sneaking", () -> booleanToFloat(currentPlayer.isShiftKeyDown()));
        setCustomVariable("query.is_sprinting", () -> booleanToFloat(currentPlayer.isSprinting()));
        setCustomVariable("query.is_swimming", () -> booleanToFloat(currentPlayer.isSwimming()));
        // When moving, gives the 3D data value of the axis nearest the velocity vector, including
        // vertical motion, e.g. a straight fall maps to DOWN (0). When not moving it gives 6.
        setCustomVariable("query.movement_direction", () -> currentPlayerModel.getLimbSpeed(currentTickDelta) > 0.01f ? Direction.getNearest(currentPlayer.getDeltaMovement()).get3DDataValue() : 6);
        // Rider rotations read only the first passenger; no passenger or a non-living one gives 0.
        setCustomVariable("query.rider_body_x_rotation", () -> {
            if (currentPlayer.isVehicle()) {
                Entity passenger = currentPlayer.getFirstPassenger();
                if (passenger instanceof LivingEntity e)
                    return e.getViewXRot(currentTickDelta);
            }

            return 0f;
        });
        setCustomVariable("query.rider_body_y_rotation", () -> {
            float lerp = 0f;
            if (currentPlayer.isVehicle()) {
                Entity passenger = currentPlayer.getFirstPassenger();
                if (passenger instanceof LivingEntity e)
                    lerp = Mth.lerp(currentTickDelta, e.yBodyRotO, e.yBodyRot);
            }

            return lerp;
        });
        setCustomVariable("query.rider_head_x_rotation", () -> {
            if (currentPlayer.isVehicle()) {
                Entity passenger = currentPlayer.getFirstPassenger();
                if (passenger instanceof LivingEntity e)
                    return e.getViewXRot(currentTickDelta);
            }

            return 0f;
        });
        setCustomVariable("query.rider_head_y_rotation", () -> {
            if (currentPlayer.isVehicle()) {
                Entity passenger = currentPlayer.getFirstPassenger();
                if (passenger instanceof LivingEntity e)
                    return e.getViewYRot(currentTickDelta);
            }

            return 0f;
        });
        setCustomVariable("query.vertical_speed", () -> currentPlayer.getDeltaMovement().y());

        setCustomVariable("query.blocking", () -> booleanToFloat(currentPlayer.isBlocking()));
        // Zero while not dying, otherwise deathTime plus the partial tick so it rises smoothly,
        // e.g. deathTime 5 at delta 0.5 reads 5.5.
        setCustomVariable("query.death_ticks", () -> currentPlayer.deathTime == 0 ? 0 : currentPlayer.deathTime + currentTickDelta);
        setCustomVariable("query.has_head_gear", () -> booleanToFloat(!currentPlayer.getItemBySlot(EquipmentSlot.HEAD).isEmpty()));
        setCustomVariable("query.head_x_rotation", () -> currentPlayer.getViewXRot(currentTickDelta));
        setCustomVariable("query.head_y_rotation", () -> currentPlayer.getViewYRot(currentTickDelta));
        // Counts down smoothly between ticks, e.g. hurtTime 10 at delta 0.25 reads 9.75;
        // invulnerable_ticks follows the same pattern.
        setCustomVariable("query.hurt_time", () -> currentPlayer.hurtTime == 0 ? 0 : currentPlayer.hurtTime - currentTickDelta);
        setCustomVariable("query.invulnerable_ticks", () -> currentPlayer.invulnerableTime == 0 ? 0 : currentPlayer.invulnerableTime - currentTickDelta);
        setCustomVariable("query.is_sleeping", () -> booleanToFloat(currentPlayer.isSleeping()));
        setCustomVariable("query.is_using_item", () -> booleanToFloat(currentPlayer.isUsingItem()));
        setCustomVariable("query.is_wall_climbing", () -> booleanToFloat(currentPlayer.onClimbable()));
        setCustomVariable("query.main_hand_item_max_duration", () -> currentPlayer.getMainHandItem().getUseDuration(currentPlayer));
        // Seconds of use, counted only for the main hand, e.g. 30 ticks plus delta 0.5 gives
        // 1.525; an off-hand use reads 0.
        setCustomVariable("query.main_hand_item_use_duration", () -> currentPlayer.isUsingItem() && currentPlayer.getUsedItemHand() == InteractionHand.MAIN_HAND ? (currentPlayer.getTicksUsingItem() + currentTickDelta) / 20d : 0.0d);
        setCustomVariable("query.scale", () -> currentPlayer.getScale());
        // Yaw of the bed orientation, or 0 when getBedOrientation returns null.
        setCustomVariable("query.sleep_rotation", () -> Optional.ofNullable(currentPlayer.getBedOrientation()).map(Direction::toYRot).orElse(0f));
        setCustomVariable("query.limb_swing", () -> currentPlayer.walkAnimation.position());
        setCustomVariable("query.limb_swing_amount", () -> currentPlayer.walkAnimation.speed(currentTickDelta));
        setCustomVariable("query.left_hand_swing", () -> currentPlayerModel.getSwingProgress(currentTickDelta, HumanoidArm.LEFT));
        setCustomVariable("query.right_hand_swing", () -> currentPlayerModel.getSwingProgress(currentTickDelta, HumanoidArm.RIGHT));
        setCustomVariable("query.pitch", () -> currentPlayer.getViewXRot(currentTickDelta));
        setCustomVariable("query.yaw", () -> {
            // Riding with a non-null vehicle selects the sitting variant of the GeckoUtils yaw
            // helper; body_yaw computes the same flag.
            boolean shouldSit = currentPlayer.isPassenger() && (currentPlayer.getVehicle() != null);
            return GeckoUtils.getLerpHeadYRot(currentTickDelta, currentPlayer, shouldSit);
        });
        setCustomVariable("query.body_yaw", () -> {
            boolean shouldSit = currentPlayer.isPassenger() && (currentPlayer.getVehicle() != null);
            float bodyYaw = GeckoUtils.getLerpBodyRot(currentTickDelta, currentPlayer, shouldSit);

            // While sleeping in a bed, the interpolated body yaw is replaced by the bed's yaw
            // minus 180, e.g. a bed yaw of 0 gives -180.
            if (currentPlayer.isSleeping() && currentPlayer.getBedOrientation() != null) {
                bodyYaw = currentPlayer.getBedOrientation().toYRot() - 180f;
            }

            return bodyYaw;
        });
        // Flight flags come from the morph model data, which exists only after applyQueries has
        // cast and stored currentModel.
        setCustomVariable("query.is_flying", () -> booleanToFloat(currentModel.getData().isFlyState()));
        setCustomVariable("query.can_fly", () -> booleanToFloat(currentModel.getData().isAllowFlight()));

        // Unlike death_ticks this is not zeroed while alive. deathTime 11 at delta 0 gives 10 / 20
        // * 1.6 = 0.8, while deathTime 0 at delta 0 gives -0.08.
        setCustomVariable("query.death_time", () -> ((currentPlayer.deathTime + currentTickDelta) - 1.0f) / 20f * 1.6f);
        // Ordinal of the use-animation enum of the item being used, exposed as a number for
        // expressions.
        setCustomVariable("query.use_action", () -> currentPlayer.getUseItem().getUseAnimation().ordinal());
        setCustomVariable("query.use_time", () -> currentPlayer.getTicksUsingItem());
        setCustomVariable("query.use_time_left", () -> currentPlayer.getUseItemRemainingTicks());
    }

    /**
     * Queries are stored without their type argument and later receive whatever AnimationState
     * applyQueries is given.
     */
    public <T extends IPlayerData> void addQuery(ICustomMolangQuery<T> query) {
        queries.add(query);
    }

    /**
     * Must run for each animatable before its expressions are evaluated, since every bound
     * supplier reads the fields set here.
     */
    public <T extends IPlayerData> void applyQueries(AnimationState<T> animationState, double animTime) {
        currentPlayerModel = animationState.getAnimatable();
        currentPlayer = currentPlayerModel.animorph$getPlayer();
        // The cast throws ClassCastException if the animatable's model is not a PlayerMorphModel.
        currentModel = (PlayerMorphModel) currentPlayerModel.animorph$getModel();
        currentAnimationState = animationState;
        // Partial tick is read from the client timer with false as its argument.
        currentTickDelta = client.getTimer().getGameTimeDeltaPartialTick(false);
        currentAnimTime = animTime;

        // Also sets life_time as an actor variable through MolangQueries, using the animTime
        // passed to this call.
        MolangQueries.setActorVariable("query.life_time", (entity) -> animTime / 20D);

        // Extra queries run last, so they see the context already updated for this frame.
        if (!this.queries.isEmpty())
            this.queries.forEach(query -> query.apply(animationState, animTime));
    }

    /**
     * Only these twelve names get a placeholder variable here; the other query names are bound
     * only through setVariable.
     */
    private void registerCustomVariables() {
        registerCustomVariable("query.limb_swing");
        registerCustomVariable("query.limb_swing_amount");
        registerCustomVariable("query.pitch");
        registerCustomVariable("query.yaw");
        registerCustomVariable("query.body_yaw");
        registerCustomVariable("query.left_hand_swing");
        registerCustomVariable("query.right_hand_swing");
        registerCustomVariable("query.is_flying");
        registerCustomVariable("query.death_time");
        registerCustomVariable("query.use_action");
        registerCustomVariable("query.use_time");
        registerCustomVariable("query.use_time_left");
    }

    /**
     * Makes eq, neq, lt, lte, gt, gte, and, or and not callable by name in parsed expressions,
     * each built by its constructor reference.
     */
    private void registerCustomFunctions() {
        MathParser.registerFunction("eq", EqFunction::new);
        MathParser.registerFunction("neq", NeqFunction::new);
        MathParser.registerFunction("lt", LtFunction::new);
        MathParser.registerFunction("lte", LteFunction::new);
        MathParser.registerFunction("gt", GtFunction::new);
        MathParser.registerFunction("gte", GteFunction::new);
        MathParser.registerFunction("and", AndFunction::new);
        MathParser.registerFunction("or", OrFunction::new);
        MathParser.registerFunction("not", NotFunction::new);
    }

    /**
     * The placeholder starts at 0 until a supplier is bound to the same name.
     */
    private void registerCustomVariable(String queryName) {
        MathParser.registerVariable(new Variable(queryName, 0D));
    }

    private void setCustomVariable(String queryName, DoubleSupplier supplier) {
        MathParser.setVariable(queryName, supplier);
    }
}
