// Stand-in for Minecraft's net.minecraft.util.FastColor.
package net.minecraft.util;

/**
 * Only ARGB32.opaque is given.
 */
public class FastColor {

    public static class ARGB32 {

        public static int opaque(int color) {
            return color | 0xFF000000;
        }
    }
}
