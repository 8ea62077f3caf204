package me.calrotia.animorph.client.cache;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Cache for fast bone lookup by name.
 * Models are keyed by identity.
 */
public final class BoneLookupCache {

    /**
     * Keyed by identity, so two equal but distinct models get separate indexes. The wrapper is
     * needed because IdentityHashMap is not thread-safe.
     */
    private static final Map<BakedGeoModel, Map<String, GeoBone>> CACHE =
        Collections.synchronizedMap(new IdentityHashMap<>());

    private BoneLookupCache() {}

    /**
     * Get a bone by name from the cache or by searching the model hierarchy.
     *
     * @param model The baked geo model
     * @param name  The bone name to find
     * @return Optional containing the bone if found
     */
    public static Optional<GeoBone> getBone(BakedGeoModel model, String name) {
        if (model == null || name == null) {
            return Optional.empty();
        }

        // The index is built once per model on first lookup. Later changes to the bone tree are
        // not seen until invalidate is called.
        Map<String, GeoBone> modelCache = CACHE.computeIfAbsent(model, BoneLookupCache::index);
        return Optional.ofNullable(modelCache.get(name));
    }

    /**
     * Invalidate cache for a specific model.
     * Call this if the model needs re-indexing.
     */
    public static void invalidate(BakedGeoModel model) {
        if (model != null) {
            CACHE.remove(model);
        }
    }

    private static Map<String, GeoBone> index(BakedGeoModel model) {
        Map<String, GeoBone> out = new ConcurrentHashMap<>();
        for (GeoBone bone : model.topLevelBones()) {
            indexRecursively(bone, out);
        }
        return out;
    }

    private static void indexRecursively(GeoBone bone, Map<String, GeoBone> out) {
        // When bone names repeat, the bone visited last in depth-first order replaces the earlier
        // one.
        out.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) {
            indexRecursively(child, out);
        }
    }
}
