// Stand-in for GeckoLib's software.bernie.geckolib.util.Color.
package software.bernie.geckolib.util;

/**
 * A packed ARGB colour.
 */
public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofOpaque(int color) {
        return new Color(0xFF000000 | color);
    }

    public static Color ofARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    public int getColor() {
        return this.argbInt;
    }

    public int getAlpha() {
        return this.argbInt >>> 24;
    }

    public int getRed() {
        return this.argbInt >> 16 & 0xFF;
    }

    public int getGreen() {
        return this.argbInt >> 8 & 0xFF;
    }

    public int getBlue() {
        return this.argbInt & 0xFF;
    }
}
