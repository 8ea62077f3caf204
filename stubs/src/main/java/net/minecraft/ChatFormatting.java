// Stand-in for Minecraft's net.minecraft.ChatFormatting.
package net.minecraft;

/**
 * Lacks the code letters and colour values Minecraft's enum carries.
 */
public enum ChatFormatting {
    BLACK(false), DARK_BLUE(false), DARK_GREEN(false), DARK_AQUA(false), DARK_RED(false), DARK_PURPLE(false),
    GOLD(false), GRAY(false), DARK_GRAY(false), BLUE(false), GREEN(false), AQUA(false), RED(false),
    LIGHT_PURPLE(false), YELLOW(false), WHITE(false),
    OBFUSCATED(true), BOLD(true), STRIKETHROUGH(true), UNDERLINE(true), ITALIC(true), RESET(false);

    private final boolean format;

    ChatFormatting(boolean format) {
        this.format = format;
    }

    public boolean isColor() {
        return !format && this != RESET;
    }
}
