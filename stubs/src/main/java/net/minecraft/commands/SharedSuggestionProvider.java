// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {

    /** Offers the candidates that start with the typed text, or have a '_'-separated part that does (case-insensitive). */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matches(typed, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    private static boolean matches(String typed, String candidate) {
        int from = 0;
        while (!candidate.startsWith(typed, from)) {
            from = candidate.indexOf('_', from);
            if (from < 0) {
                return false;
            }
            from++;
        }
        return true;
    }
}
