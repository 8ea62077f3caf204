// Stand-in for Mojang Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {

    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    /** Suggestions replace the input from start on. */
    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    public String getRemaining() {
        return this.remaining;
    }

    public SuggestionsBuilder suggest(String text) {
        // Offering exactly what is already typed completes nothing.
        if (!text.equals(this.remaining)) {
            this.result.add(new Suggestion(text));
        }
        return this;
    }

    public Suggestions build() {
        return new Suggestions(List.copyOf(this.result));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(this.build());
    }
}
