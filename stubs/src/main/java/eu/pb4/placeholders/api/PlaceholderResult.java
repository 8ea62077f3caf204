// Stand-in for Text Placeholder API's eu.pb4.placeholders.api.PlaceholderResult.
package eu.pb4.placeholders.api;

public final class PlaceholderResult {
    private final String string;
    private final boolean valid;

    private PlaceholderResult(String string, boolean valid) {
        this.string = string;
        this.valid = valid;
    }

    public static PlaceholderResult value(String text) {
        return new PlaceholderResult(text, true);
    }

    public static PlaceholderResult invalid(String reason) {
        return new PlaceholderResult(reason, false);
    }

    public String string() {
        return string;
    }

    public boolean isValid() {
        return valid;
    }
}
