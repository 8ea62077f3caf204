// Stand-in for Text Placeholder API's eu.pb4.placeholders.api.PlaceholderHandler.
package eu.pb4.placeholders.api;

@FunctionalInterface
public interface PlaceholderHandler {
    // argument is null when the placeholder carries none.
    PlaceholderResult onPlaceholderRequest(PlaceholderContext context, String argument);
}
