package me.calrotia.animorph.common.constants;

/**
 * The player poses a model can give its own hitbox, named like Minecraft's poses. The ordinal
 * is sent on the wire, so the order must stay.
 */
public enum HitboxPoseType {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    DYING;

    public static HitboxPoseType getByOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
