/*
 * Immutable record describing how an emote plays: its animation id, three behaviour flags,
 * controllers excepted from it, nested single emotes keyed by name, layer emotes and an override
 * flag. The shorter constructors chain down to the canonical one, supplying defaults: override
 * false, new mutable HashMap or HashSet instances for the omitted collections. playOnLayers
 * reports whether any layer emote is set.
 */
package me.calrotia.animorph.common.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public record EmoteProperty(
        String animationId,
        boolean freeze,
        boolean stopOnDeath,
        boolean stopOnHurt,
        Set<String> controllersExceptions,
        Map<String, EmoteProperty> singleEmotes,
        Map<String, String> layerEmotes,
        boolean override
) {
    // Constructor without override (defaults to false)
    public EmoteProperty(String animationId, boolean freeze, boolean stopOnDeath, boolean stopOnHurt, Set<String> controllersExceptions,
                         Map<String, EmoteProperty> singleEmotes, Map<String, String> layerEmotes) {
        // Passes every argument through unchanged and sets override to false.
        this(animationId, freeze, stopOnDeath, stopOnHurt, controllersExceptions, singleEmotes, layerEmotes, false);
    }

    public EmoteProperty(String animationId, boolean freeze, boolean stopOnDeath, boolean stopOnHurt, Set<String> controllersExceptions,
                         Map<String, String> layerEmotes, boolean override) {
        // singleEmotes gets a new, mutable, empty HashMap on each call, not a shared instance.
        this(animationId, freeze, stopOnDeath, stopOnHurt, controllersExceptions, new HashMap<>(), layerEmotes, override);
    }

    public EmoteProperty(String animationId, boolean freeze, boolean stopOnDeath, boolean stopOnHurt, Set<String> controllersExceptions,
                         Map<String, String> layerEmotes) {
        this(animationId, freeze, stopOnDeath, stopOnHurt, controllersExceptions, layerEmotes, false);
    }

    public EmoteProperty(String animationId, boolean freeze, boolean stopOnDeath, boolean stopOnHurt, Map<String, String> layerEmotes) {
        // controllersExceptions defaults to a new mutable empty HashSet; override ends up false
        // through the next constructor.
        this(animationId, freeze, stopOnDeath, stopOnHurt, new HashSet<>(), layerEmotes);
    }

    // Minimal constructor
    public EmoteProperty(String animationId) {
        // Trace for EmoteProperty("walk"): all flags false, empty HashMap for layers, then empty
        // HashSet for exceptions, override false, and finally an empty HashMap for single emotes.
        this(animationId, false, false, false, new HashMap<>());
    }

    public boolean playOnLayers() {
        // A null map and an empty map both mean no layer playback.
        return layerEmotes != null && !layerEmotes.isEmpty();
    }

    @Override
    public String toString() {
        // singleEmotes and layerEmotes are left out of this text.
        return "EmoteProperty{" +
                "animationId='" + animationId + '\'' +
                ", freeze=" + freeze +
                ", stopOnDeath=" + stopOnDeath +
                ", stopOnHurt=" + stopOnHurt +
                ", controllersExceptions=" + controllersExceptions +
                ", override=" + override +
                '}';
    }
}
