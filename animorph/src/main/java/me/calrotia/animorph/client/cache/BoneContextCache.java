/*
 * Client-side static registry of per-player GeckoLib bone data, keyed by player, layer, bone name
 * and a first-person flag. It holds three maps: live bone references, copied transform snapshots
 * stamped with a frame id, and the set of bone names tracked per player, layer and view. All three
 * are concurrent maps, so writes and reads can come from different threads without external
 * locking.
 */
package me.calrotia.animorph.client.cache;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.calrotia.animorph.client.api.BoneTransformSnapshot;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.GeoBone;

public final class BoneContextCache {

    /**
     * Stores the live bone object, so a later read sees whatever transform the bone holds at that
     * moment, unlike SNAPSHOTS.
     */
    private static final Map<Key, GeoBone> CACHE = new ConcurrentHashMap<>();
    private static final Map<Key, BoneTransformSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    private static final Map<TrackKey, Set<String>> TRACKED = new ConcurrentHashMap<>();

    private BoneContextCache() {}

    public static void put(UUID playerId, String layerId, String boneName, boolean firstPerson, GeoBone bone) {
        // Null arguments make the call a silent no-op rather than an error.
        if (playerId == null || layerId == null || boneName == null || bone == null) {
            return;
        }
        CACHE.put(new Key(playerId, layerId, boneName, firstPerson), bone);
    }

    public static Optional<GeoBone> get(UUID playerId, String layerId, String boneName, boolean firstPerson) {
        return Optional.ofNullable(CACHE.get(new Key(playerId, layerId, boneName, firstPerson)));
    }

    public static void putSnapshot(UUID playerId, String layerId, String boneName, boolean firstPerson, GeoBone bone, long frameId) {
        if (playerId == null || layerId == null || boneName == null || bone == null) {
            return;
        }
        // The world position is copied into a new Vector3d, and rotation and scale are read out as
        // separate components, so later changes to the bone leave the snapshot unchanged.
        SNAPSHOTS.put(new Key(playerId, layerId, boneName, firstPerson), new BoneTransformSnapshot(
                new Vector3d(bone.getWorldPosition()),
                new Vector3d(bone.getRotX(), bone.getRotY(), bone.getRotZ()),
                new Vector3d(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()),
                firstPerson,
                frameId
        ));
    }

    public static Optional<BoneTransformSnapshot> getSnapshot(UUID playerId, String layerId, String boneName, boolean firstPerson) {
        return Optional.ofNullable(SNAPSHOTS.get(new Key(playerId, layerId, boneName, firstPerson)));
    }

    public static void track(UUID playerId, String layerId, String boneName, boolean firstPerson) {
        if (playerId == null || layerId == null || boneName == null) {
            return;
        }
        // computeIfAbsent with a concurrent key set lets concurrent track calls share one set, and
        // adding the same name twice keeps a single entry.
        TRACKED.computeIfAbsent(new TrackKey(playerId, layerId, firstPerson), ignored -> ConcurrentHashMap.newKeySet()).add(boneName);
    }

    public static Set<String> getTrackedBones(UUID playerId, String layerId, boolean firstPerson) {
        Set<String> tracked = TRACKED.get(new TrackKey(playerId, layerId, firstPerson));
        // Returns a copy, so callers cannot change the tracked set; an untracked key yields an
        // empty immutable set, not null.
        return tracked == null ? Set.of() : new HashSet<>(tracked);
    }

    /**
     * Record equality covers all four components, so first-person and third-person entries for the
     * same bone are kept apart.
     */
    private record Key(UUID playerId, String layerId, String boneName, boolean firstPerson) {}

    private record TrackKey(UUID playerId, String layerId, boolean firstPerson) {}
}
