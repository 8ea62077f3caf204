// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.util.Ease.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    LINEAR, CONSTANT,
    INSINE, OUTSINE, INOUTSINE,
    INQUAD, OUTQUAD, INOUTQUAD,
    INCUBIC, OUTCUBIC, INOUTCUBIC,
    INQUART, OUTQUART, INOUTQUART,
    INQUINT, OUTQUINT, INOUTQUINT,
    INEXPO, OUTEXPO, INOUTEXPO,
    INCIRC, OUTCIRC, INOUTCIRC,
    INBACK, OUTBACK, INOUTBACK,
    INELASTIC, OUTELASTIC, INOUTELASTIC,
    INBOUNCE, OUTBOUNCE, INOUTBOUNCE,
    CATMULLROM, STEP;

    private static final double BACK_OVERSHOOT = 1.70158;

    /**
     * Eased progress for x in 0..1. arg is the overshoot for the BACK curves and the step count for STEP
     * (2 when absent); the other curves ignore it.
     */
    public float invoke(float x, Float arg) {
        double t = x;
        double c1 = arg != null ? arg : BACK_OVERSHOOT;
        return (float) switch (this) {
            // CONSTANT holds the previous value until the next keyframe.
            case CONSTANT -> 0;
            case STEP -> {
                double steps = arg != null && arg > 0 ? arg : 2;
                yield Math.floor(t * steps) / steps;
            }
            // Catmull-Rom needs the neighbouring keyframes, which a single segment does not have.
            case LINEAR, CATMULLROM -> t;
            case INSINE -> 1 - Math.cos(t * Math.PI / 2);
            case OUTSINE -> Math.sin(t * Math.PI / 2);
            case INOUTSINE -> -(Math.cos(Math.PI * t) - 1) / 2;
            case INQUAD -> in(t, 2);
            case OUTQUAD -> out(t, 2);
            case INOUTQUAD -> inOut(t, 2);
            case INCUBIC -> in(t, 3);
            case OUTCUBIC -> out(t, 3);
            case INOUTCUBIC -> inOut(t, 3);
            case INQUART -> in(t, 4);
            case OUTQUART -> out(t, 4);
            case INOUTQUART -> inOut(t, 4);
            case INQUINT -> in(t, 5);
            case OUTQUINT -> out(t, 5);
            case INOUTQUINT -> inOut(t, 5);
            case INEXPO -> t == 0 ? 0 : Math.pow(2, 10 * t - 10);
            case OUTEXPO -> t == 1 ? 1 : 1 - Math.pow(2, -10 * t);
            case INOUTEXPO -> t == 0 ? 0 : t == 1 ? 1 : t < 0.5
                    ? Math.pow(2, 20 * t - 10) / 2
                    : (2 - Math.pow(2, -20 * t + 10)) / 2;
            case INCIRC -> 1 - Math.sqrt(1 - t * t);
            case OUTCIRC -> Math.sqrt(1 - (t - 1) * (t - 1));
            case INOUTCIRC -> t < 0.5
                    ? (1 - Math.sqrt(1 - 4 * t * t)) / 2
                    : (Math.sqrt(1 - Math.pow(-2 * t + 2, 2)) + 1) / 2;
            case INBACK -> (c1 + 1) * t * t * t - c1 * t * t;
            case OUTBACK -> 1 + (c1 + 1) * Math.pow(t - 1, 3) + c1 * Math.pow(t - 1, 2);
            case INOUTBACK -> {
                double c2 = c1 * 1.525;
                yield t < 0.5
                        ? (Math.pow(2 * t, 2) * ((c2 + 1) * 2 * t - c2)) / 2
                        : (Math.pow(2 * t - 2, 2) * ((c2 + 1) * (t * 2 - 2) + c2) + 2) / 2;
            }
            case INELASTIC -> t == 0 ? 0 : t == 1 ? 1
                    : -Math.pow(2, 10 * t - 10) * Math.sin((t * 10 - 10.75) * (2 * Math.PI / 3));
            case OUTELASTIC -> t == 0 ? 0 : t == 1 ? 1
                    : Math.pow(2, -10 * t) * Math.sin((t * 10 - 0.75) * (2 * Math.PI / 3)) + 1;
            case INOUTELASTIC -> t == 0 ? 0 : t == 1 ? 1 : t < 0.5
                    ? -(Math.pow(2, 20 * t - 10) * Math.sin((20 * t - 11.125) * (2 * Math.PI / 4.5))) / 2
                    : (Math.pow(2, -20 * t + 10) * Math.sin((20 * t - 11.125) * (2 * Math.PI / 4.5))) / 2 + 1;
            case INBOUNCE -> 1 - outBounce(1 - t);
            case OUTBOUNCE -> outBounce(t);
            case INOUTBOUNCE -> t < 0.5
                    ? (1 - outBounce(1 - 2 * t)) / 2
                    : (1 + outBounce(2 * t - 1)) / 2;
        };
    }

    private static double in(double t, int power) {
        return Math.pow(t, power);
    }

    private static double out(double t, int power) {
        return 1 - Math.pow(1 - t, power);
    }

    private static double inOut(double t, int power) {
        return t < 0.5 ? Math.pow(2, power - 1) * Math.pow(t, power) : 1 - Math.pow(-2 * t + 2, power) / 2;
    }

    private static double outBounce(double t) {
        double n1 = 7.5625;
        double d1 = 2.75;
        if (t < 1 / d1) {
            return n1 * t * t;
        } else if (t < 2 / d1) {
            t -= 1.5 / d1;
            return n1 * t * t + 0.75;
        } else if (t < 2.5 / d1) {
            t -= 2.25 / d1;
            return n1 * t * t + 0.9375;
        }
        t -= 2.625 / d1;
        return n1 * t * t + 0.984375;
    }
}
