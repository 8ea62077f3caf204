// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/**
 * Holds only plain text, unlike Minecraft's, whose contents may also be translatable keys.
 */
public class MutableComponent implements Component {

    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> operator) {
        return setStyle(operator.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    // Own text followed by every sibling's text, as vanilla flattens a component.
    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(text);
        for (Component sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }
}
