/*
 * Sets up GeckoLib's Molang parser for player morph models: it adds comparison and logic
 * functions, gives a dozen query variables a starting value of 0, and stores two callbacks that
 * rebind many "query.*" names to suppliers reading the current player, level and client. register
 * has to run once before applyQueries, since applyQueries only runs the callbacks already stored.
 * Each time applyQueries runs, both callbacks take the player from the AnimationState's animatable
 * and replace the parser's bindings through static MathParser calls. The bindings are therefore
 * shared, and they reflect whichever model was applied last. The two callbacks set different
 * names, so the order they run in does not change the result.
 */
package me.calrotia.animorph.client.molang;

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

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5498;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.loading.math.MathParser;
import software.bernie.geckolib.loading.math.MolangQueries;
import software.bernie.geckolib.loading.math.value.Variable;
import software.bernie.geckolib.util.RenderUtil;

public class MolangQueriesRegistry {
    /**
     * Read once, when the registry is built, and captured by every supplier that needs the camera,
     * the options or the partial tick.
     */
    private final class_310 client = class_310.method_1551();
    /**
     * A HashSet, so callbacks run in no set order, and adding the same callback instance twice
     * keeps only one copy.
     */
    private final Set<ICustomMolangQuery> queries = Sets.newHashSet();

    /**
     * Functions and placeholder variables are registered first, and then the two callbacks are
     * stored. Nothing is bound to live player data until applyQueries runs them.
     */
    public void register() {
        registerCustomVariables();
        registerCustomFunctions();

        // tickDelta is sampled once for each application and captured by value, so every supplier
        // bound in one pass uses the same partial tick, even if it is read later.
        addQuery((model, animTime) -> {
            var customPlayerModel = (IPlayerData) model.getAnimatable();
            var player = customPlayerModel.animorph$getPlayer();
            var level = player.field_17892;
            var tickDelta = client.method_60646().method_60637(false);

            // animTime is divided by 20, so 100 gives 5.0. The same value is set both as an actor
            // variable and as a parser variable.
            MolangQueries.setActorVariable("query.life_time", (animatable) -> animTime / 20.0D);
            MathParser.setVariable("query.life_time", () -> animTime / 20.0D);
            MathParser.setVariable("query.actor_count", level::method_18120);
            // Float division maps method_8532 onto a fraction, so 6000 gives 0.25.
            MathParser.setVariable("query.time_of_day", () -> level.method_8532() / 24000.0F);
            MathParser.setVariable("query.moon_phase", level::method_30273);
            // Computed lazily: each read measures the distance between the camera's current
            // position and the player's position.
            MathParser.setVariable("query.distance_from_camera", () -> client.field_1773.method_19418().method_19326().method_1022(player.method_19538()));
            MathParser.setVariable("query.is_on_ground", () -> RenderUtil.booleanToFloat(player.method_24828()));
            MathParser.setVariable("query.is_in_water", () -> RenderUtil.booleanToFloat(player.method_5799()));
            MathParser.setVariable("query.is_in_water_or_rain", () -> RenderUtil.booleanToFloat(player.method_5637()));
            MathParser.setVariable("query.health", player::method_6032);
            MathParser.setVariable("query.max_health", player::method_6063);
            MathParser.setVariable("query.is_on_fire", () -> RenderUtil.booleanToFloat(player.method_5809()));
            MathParser.setVariable("query.ground_speed", () -> customPlayerModel.getLimbSpeed(tickDelta));
            // The raw difference between the current value and the previous field value, without
            // interpolation or angle wrapping.
            MathParser.setVariable("query.yaw_speed", () -> player.method_36454() - player.field_5982);

            setCustomVariable("query.controller_speed", () -> model.getController().getAnimationSpeed());
            setCustomVariable("query.cardinal_player_facing", () -> player.method_5735().ordinal());
            // Returns the captured tickDelta rather than sampling it again.
            setCustomVariable("query.frame_alpha", () -> tickDelta);
            setCustomVariable("query.has_cape", () -> RenderUtil.booleanToFloat(player.method_52814().comp_1627() != null));
            setCustomVariable("query.is_first_person", () -> RenderUtil.booleanToFloat(client.field_1690.method_31044().equals(class_5498.field_26664)));
            setCustomVariable("query.time_stamp", player.field_17892::method_8510);
            setCustomVariable("query.player_level", () -> player.field_7520);
            setCustomVariable("query.body_x_rotation", () -> player.method_5695(tickDelta));
            setCustomVariable("query.body_y_rotation", () -> class_3532.method_16439(tickDelta, player.field_6220, player.field_6283));
            setCustomVariable("query.cardinal_facing", () -> player.method_5735().method_10146());
            setCustomVariable("query.cardinal_facing_2d", () -> {
                int facingId = player.method_5735().method_10146();

                // Ids below 2 are reported as 6, so id 0 gives 6 and id 3 stays 3.
                return facingId < 2 ? 6 : facingId;
            });
            setCustomVariable("query.get_actor_info_id", player::method_5628);
            // Counts the slots that pass method_46643 and whose stack does not satisfy
            // method_7960. The long count is widened to a double.
            setCustomVariable("query.equipment_count", () -> Arrays.stream(class_1304.values())
                    .filter(class_1304::method_46643)
                    .filter(equipmentSlot -> !player.method_6118(equipmentSlot).method_7960())
                    .count());
            setCustomVariable("query.has_collision", () -> RenderUtil.booleanToFloat(!player.field_5960));
            setCustomVariable("query.has_gravity", () -> RenderUtil.booleanToFloat(!player.method_5740()));
            setCustomVariable("query.has_player_rider", () -> RenderUtil.booleanToFloat(player.method_5703(class_1297::method_31747)));
            setCustomVariable("query.has_rider", () -> RenderUtil.booleanToFloat(player.method_5782()));
            setCustomVariable("query.is_alive", () -> RenderUtil.booleanToFloat(player.method_5805()));
            // 1 while method_5669 is at least method_5748, and 0 otherwise.
            setCustomVariable("query.is_breathing", () -> RenderUtil.booleanToFloat(player.method_5669() >= player.method_5748()));
            setCustomVariable("query.is_fire_immune", () -> RenderUtil.booleanToFloat(player.method_5753()));
            setCustomVariable("query.is_invisible", () -> RenderUtil.booleanToFloat(player.method_5767()));
            setCustomVariable("query.is_in_contact_with_water", () -> RenderUtil.booleanToFloat(player.method_5637()));
            setCustomVariable("query.is_in_lava", () -> RenderUtil.booleanToFloat(player.method_5771()));
            // Uses a limb-speed threshold of 0.01, so 0.005 reads as not moving.
            setCustomVariable("query.is_moving", () -> RenderUtil.booleanToFloat(customPlayerModel.getLimbSpeed(tickDelta) > 0.01f));
            setCustomVariable("query.is_riding", () -> RenderUtil.booleanToFloat(player.method_5765()));
            setCustomVariable("query.is_sneaking", () -> RenderUtil.booleanToFloat(player.method_5715()));
            setCustomVariable("query.is_sprinting", () -> RenderUtil.booleanToFloat(player.method_5624()));
            setCustomVariable("query.is_swimming", () -> RenderUtil.booleanToFloat(player.method_5681()));
            // Uses the same 0.01 threshold as query.is_moving. Below it the result is 6, the same
            // value query.cardinal_facing_2d uses for its low ids. Above it, the direction comes
            // from method_58251 applied to the velocity.
            setCustomVariable("query.movement_direction", () -> customPlayerModel.getLimbSpeed(tickDelta) > 0.01f ? class_2350.method_58251(player.method_18798()).method_10146() : 6);
            // This and the next three rider queries return 0 when method_5782 is false or when the
            // rider is not a class_1309.
            setCustomVariable("query.rider_body_x_rotation", () -> {
                if (player.method_5782()) {
                    var rider = player.method_31483();
                    if (rider instanceof class_1309 entity) {
                        return entity.method_5695(tickDelta);
                    } else return 0D;
                } else return 0D;
            });
            setCustomVariable("query.rider_body_y_rotation", () -> {
                if (player.method_5782()) {
                    var rider = player.method_31483();

                    if (rider instanceof class_1309 entity) {
                        return class_3532.method_16439(tickDelta, entity.field_6220, entity.field_6283);
                    }
                }
                return 0;
            });
            setCustomVariable("query.rider_head_x_rotation", () -> {
                if (player.method_5782()) {
                    var rider = player.method_31483();

                    if (rider instanceof class_1309 entity) {
                        return entity.method_5695(tickDelta);
                    }
                    else return 0D;
                } else return 0D;
            });
            setCustomVariable("query.rider_head_y_rotation", () -> {
                if (player.method_5782()) {
                    var rider = player.method_31483();

                    if (rider instanceof class_1309 entity) {
                        return entity.method_5705(tickDelta);
                    } else return 0D;
                } else return 0D;
            });
            setCustomVariable("query.vertical_speed", () -> player.method_18798().method_10214());
            setCustomVariable("query.blocking", () -> RenderUtil.booleanToFloat(player.method_6039()));
            // A zero counter stays 0. Otherwise tickDelta is added, so 10 with a tickDelta of 0.5
            // gives 10.5.
            setCustomVariable("query.death_ticks", () -> player.field_6213 == 0 ? 0D : player.field_6213 + tickDelta);
            setCustomVariable("query.has_head_gear", () -> RenderUtil.booleanToFloat(!player.method_6118(class_1304.field_6169).method_7960()));
            setCustomVariable("query.head_x_rotation", () -> player.method_5695(tickDelta));
            setCustomVariable("query.head_y_rotation", () -> player.method_5705(tickDelta));
            // The zero check keeps the value from dropping to -tickDelta when the counter is 0.
            // Otherwise tickDelta is subtracted, so 10 with 0.5 gives 9.5.
            // query.invulnerable_ticks follows the same rule.
            setCustomVariable("query.hurt_time", () -> player.field_6235 == 0 ? 0D : player.field_6235 - tickDelta);
            setCustomVariable("query.invulnerable_ticks", () -> player.field_6008 == 0 ? 0D : player.field_6008 - tickDelta);
            setCustomVariable("query.is_sleeping", () -> RenderUtil.booleanToFloat(player.method_6113()));
            setCustomVariable("query.is_using_item", () -> RenderUtil.booleanToFloat(player.method_6115()));
            setCustomVariable("query.is_wall_climbing", () -> RenderUtil.booleanToFloat(player.method_6101()));
            setCustomVariable("query.main_hand_item_max_duration", () -> player.method_6047().method_7935(player));
            // Non-zero only while method_6115 holds and method_6058 equals class_1268.field_5808.
            // Otherwise 0. For example, 40 and tickDelta 0.5 give (40 + 0.5) / 20 = 2.025.
            setCustomVariable("query.main_hand_item_use_duration", () -> player.method_6115() && player.method_6058() == class_1268.field_5808 ? (player.method_6048() + tickDelta) / 20D : 0D);
            setCustomVariable("query.scale", player::method_55693);
            // When method_18401 returns null, the Optional falls back to 0. Otherwise the result
            // is method_10144 of that value.
            setCustomVariable("query.sleep_rotation", () -> (float) Optional.ofNullable(player.method_18401()).map(class_2350::method_10144).orElse(0F));
        });

        // Samples its own tickDelta, separate from the first callback's. The PlayerMorphModel cast
        // below runs every time this callback is applied, not when a variable is read, so a model
        // of another type fails during applyQueries.
        addQuery((model, animTime) -> {
            var customPlayerModel = (IPlayerData) model.getAnimatable();
            var player = customPlayerModel.animorph$getPlayer();
            var tickDelta = client.method_60646().method_60637(false);

            // The method reference binds to the field_42108 object present at apply time.
            setCustomVariable("query.limb_swing", player.field_42108::method_48569);
            setCustomVariable("query.limb_swing_amount", () -> player.field_42108.method_48570(tickDelta));
            setCustomVariable("query.left_hand_swing", () -> customPlayerModel.getSwingProgress(tickDelta, class_1306.field_6182));
            setCustomVariable("query.right_hand_swing", () -> customPlayerModel.getSwingProgress(tickDelta, class_1306.field_6183));
            setCustomVariable("query.pitch", () -> player.method_5695(tickDelta));
            setCustomVariable("query.yaw", () -> {
                // shouldSit is true only when method_5765 holds and method_5854 is non-null.
                var shouldSit = player.method_5765() && player.method_5854() != null;

                return GeckoUtils.getLerpHeadYRot(tickDelta, player, shouldSit);
            });
            setCustomVariable("query.body_yaw", () -> {
                var shouldSit = player.method_5765() && player.method_5854() != null;
                float bodyYaw = GeckoUtils.getLerpBodyRot(tickDelta, player, shouldSit);

                // When method_6113 holds and method_18401 is non-null, the interpolated yaw is
                // replaced by method_10144 minus 180, so 90 gives -90.
                if (player.method_6113() && player.method_18401() != null) {
                    bodyYaw = player.method_18401().method_10144() - 180f;
                }

                return bodyYaw;
            });

            var playerMorphModel = (PlayerMorphModel) customPlayerModel.animorph$getModel();

            setCustomVariable("query.is_flying", () -> RenderUtil.booleanToFloat(playerMorphModel.getData().isFlyState()));
            setCustomVariable("query.can_fly", () -> RenderUtil.booleanToFloat(playerMorphModel.getData().isAllowFlight()));
            setCustomVariable("query.death_time", () -> {
                // Computed as (field_6213 + tickDelta - 1) / 20 * 1.6, so 10 with 0.5 gives 9.5 /
                // 20 = 0.475, times 1.6 = 0.76. Unlike query.death_ticks there is no zero guard,
                // so 0 with a tickDelta of 0 gives -0.08.
                float deathRotation = ((float) player.field_6213 + tickDelta - 1.0F) / 20.0F * 1.6F;

                return deathRotation;
            });
            // The ordinal of method_7976 taken from the stack that method_6030 returns.
            setCustomVariable("query.use_action", () -> player.method_6030().method_7976().ordinal());
            setCustomVariable("query.use_time", player::method_6048);
            setCustomVariable("query.use_time_left", player::method_6014);
        });
    }

    /**
     * The stored callback is run on every later applyQueries call.
     */
    public <T extends IPlayerData> void addQuery(ICustomMolangQuery<T> query) {
        this.queries.add(query);
    }

    /**
     * Every stored callback gets the same model and animTime. Each call overwrites the shared
     * parser bindings, so these values should be applied just before a model's expressions are
     * evaluated.
     */
    public <T extends IPlayerData> void applyQueries(AnimationState<T> model, double animTime) {
        this.queries.forEach(query -> query.apply(model, animTime));
    }

    /**
     * Gives these twelve names a value of 0 before any callback binds a supplier. Other names,
     * such as query.controller_speed, first appear through setVariable inside the callbacks.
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
     * Maps each function name to a constructor, so an expression such as eq(a, b) is built as an
     * EqFunction.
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
     * Creates a Variable holding the constant 0, which later setVariable calls with the same name
     * replace with a supplier.
     */
    private void registerCustomVariable(String queryName) {
        MathParser.registerVariable(new Variable(queryName, 0));
    }

    /**
     * A thin wrapper: the supplier is read each time the variable is evaluated, not when it is
     * set.
     */
    private void setCustomVariable(String queryName, DoubleSupplier supplier) {
        MathParser.setVariable(queryName, supplier);
    }
}
