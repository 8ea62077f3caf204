// Stand-in for Minecraft's net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft's Style, this one has no equals override, so styles with the same values
 * compare by identity, and it keeps a ChatFormatting colour rather than a TextColor.
 */
public final class Style {

    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null, null);

    @Nullable
    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;
    @Nullable
    private final ClickEvent clickEvent;
    @Nullable
    private final HoverEvent hoverEvent;

    private Style(@Nullable ChatFormatting color, Set<ChatFormatting> formats, @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style withClickEvent(@Nullable ClickEvent event) {
        return new Style(color, formats, event, hoverEvent);
    }

    public Style withHoverEvent(@Nullable HoverEvent event) {
        return new Style(color, formats, clickEvent, event);
    }

    // A colour replaces the colour, a format is added, RESET clears everything.
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return EMPTY;
        }
        if (format.isColor()) {
            return new Style(format, formats, clickEvent, hoverEvent);
        }
        Set<ChatFormatting> newFormats = EnumSet.noneOf(ChatFormatting.class);
        newFormats.addAll(formats);
        newFormats.add(format);
        return new Style(color, newFormats, clickEvent, hoverEvent);
    }
}
