// Stand-in for Mojang Brigadier's com.mojang.brigadier.suggestion.Suggestions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = list;
    }

    public List<Suggestion> getList() {
        return this.list;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    /** Joins several results, dropping repeated texts and sorting case-insensitively. */
    public static Suggestions merge(Collection<Suggestions> all) {
        // Even a lone input comes back sorted and deduplicated here, whereas Brigadier returns a
        // single input unchanged.
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestions suggestions : all) {
            for (Suggestion suggestion : suggestions.list) {
                byText.putIfAbsent(suggestion.getText(), suggestion);
            }
        }
        List<Suggestion> merged = new ArrayList<>(byText.values());
        merged.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(merged);
    }
}
