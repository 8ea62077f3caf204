// Stand-in for Minecraft's net.minecraft.network.chat.numbers.StyledFormat.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Minecraft's sidebar and player-list defaults are absent.
 */
public record StyledFormat(Style style) implements NumberFormat {

    public static final StyledFormat NO_STYLE = new StyledFormat(Style.EMPTY);

    @Override
    public MutableComponent format(int value) {
        return Component.literal(Integer.toString(value)).setStyle(style);
    }
}
