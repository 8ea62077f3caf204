// Stand-in for Mojang Brigadier's com.mojang.brigadier.suggestion.Suggestion.
package com.mojang.brigadier.suggestion;

/**
 * Brigadier's Suggestion also holds the input range it replaces and an optional tooltip; this stub
 * keeps only the text.
 */
public class Suggestion {

    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
