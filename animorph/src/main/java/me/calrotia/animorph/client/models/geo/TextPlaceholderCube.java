/*
 * Holds a fixed placeholder and optional mutable content. content() falls back to the placeholder,
 * and hasPlaceholder() is true only once content is set.
 */
package me.calrotia.animorph.client.models.geo;

public class TextPlaceholderCube {
    private final String placeholder;
    private String content;

    public TextPlaceholderCube(String placeholder) {
        this.placeholder = placeholder;
    }

    public TextPlaceholderCube(String placeholder, String content) {
        this.placeholder = placeholder;
        this.content = content;
    }

    public String placeholder() {
        return placeholder;
    }

    public String content() {
        return content == null ? placeholder : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean hasPlaceholder() {
        return content != null;
    }

    /**
     * The copy is a separate object, so setContent on it leaves the original unchanged.
     */
    public TextPlaceholderCube copy() {
        return new TextPlaceholderCube(placeholder, content);
    }
}
