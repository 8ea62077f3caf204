/*
 * Holds the string keys of custom Molang queries as public constants, in two groups: pose and
 * rotation values, then entity state values.
 */
package me.calrotia.animorph.client.molang;

public class CustomMolangQueries {

    /**
     * Each key keeps the query. prefix that Molang expressions use to read a query value.
     */
    public static final String LIMB_SWING = "query.limb_swing";
    public static final String LIMB_SWING_AMOUNT = "query.limb_swing_amount";
    public static final String PITCH = "query.pitch";
    public static final String YAW = "query.yaw";
    public static final String BODY_YAW = "query.body_yaw";
    public static final String LEFT_HAND_SWING = "query.left_hand_swing";
    public static final String RIGHT_HAND_SWING = "query.right_hand_swing";

    /**
     * Entity state keys begin here; this constant's name drops the is_ part of its key string.
     */
    public static final String FLYING = "query.is_flying";
    public static final String CAN_FLY = "query.can_fly";
    public static final String DEATH_TIME = "query.death_time";
    public static final String USE_ACTION = "query.use_action";
    public static final String USE_TIME = "query.use_time";
}
