// Stand-in for Text Placeholder API's eu.pb4.placeholders.api.Placeholders.
package eu.pb4.placeholders.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class Placeholders {
    // %namespace:path% or %namespace:path argument%
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s:]+:[^%\\s]+)(?: ([^%]*))?%");
    private static final Map<String, PlaceholderHandler> HANDLERS = new ConcurrentHashMap<>();

    private Placeholders() {
    }

    public static void register(ResourceLocation identifier, PlaceholderHandler handler) {
        HANDLERS.put(identifier.toString(), handler);
    }

    // Works on the text's plain string, so the result carries no styling.
    public static Component parseText(Component text, PlaceholderContext context) {
        Matcher matcher = PLACEHOLDER.matcher(text.getString());
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderHandler handler = HANDLERS.get(matcher.group(1));
            PlaceholderResult value = handler != null ? handler.onPlaceholderRequest(context, matcher.group(2)) : null;
            String replacement = value != null && value.isValid() ? String.valueOf(value.string()) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return Component.literal(result.toString());
    }
}
