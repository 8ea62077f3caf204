/*
 * Keeps render layers in static collections, one global list and one list per model id. Dispatch
 * runs every global layer and then the layers registered for that model, each group in
 * registration order.
 */
package me.calrotia.animorph.client.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderLayerRegistry {
    private static final List<AnimorphRenderLayer> globalLayers = new ArrayList<>();
    private static final Map<String, List<AnimorphRenderLayer>> modelLayers = new HashMap<>();

    static void register(AnimorphRenderLayer layer) {
        globalLayers.add(layer);
    }

    static void register(String modelId, AnimorphRenderLayer layer) {
        // Duplicates are kept, so a layer registered twice for a model renders twice.
        modelLayers.computeIfAbsent(modelId, k -> new ArrayList<>()).add(layer);
    }

    public static void dispatch(String modelId, AnimorphRenderContext context) {
        globalLayers.forEach(l -> l.render(context));

        // A model id with no registrations gets only the global layers.
        List<AnimorphRenderLayer> specific = modelLayers.get(modelId);
        if (specific != null) {
            specific.forEach(l -> l.render(context));
        }
    }
}
