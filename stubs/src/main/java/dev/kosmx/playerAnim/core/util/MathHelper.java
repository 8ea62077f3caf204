// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.util.MathHelper.
package dev.kosmx.playerAnim.core.util;

public final class MathHelper {
    private MathHelper() {
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }
}
