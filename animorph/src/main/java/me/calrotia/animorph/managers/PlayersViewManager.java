package me.calrotia.animorph.managers;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks which models and emotes each viewer has already been sent, so that each resource is
 * transmitted at most once per viewer.
 *
 * <p>Two independent caches are kept:</p>
 * <ul>
 *   <li>{@link #models} — {@code Map<viewerUUID, Object2LongMap<modelId, contentHash>>}: the
 *       content hash of the model version sent to the viewer. A viewer whose recorded hash no
 *       longer matches the current one is treated as not yet having the model.</li>
 *   <li>{@link #emotes} — {@code Map<viewerUUID, Set<emoteId>>}: the emote ids already sent.</li>
 * </ul>
 */
public class PlayersViewManager {

    /** Viewer UUID → (Model ID → content hash of the model whose bytecode was sent). */
    private final Map<UUID, Object2LongMap<String>> models = new HashMap<>();

    /** Viewer UUID → emote ids already sent. */
    private final Map<UUID, Set<String>> emotes = new HashMap<>();

    // --- Models ----------------------------------------------------------------------------

    /**
     * Whether {@code viewer} was already sent the version of {@code modelId} identified by
     * {@code contentHash}.
     */
    public boolean hasModel(UUID viewer, String modelId, long contentHash) {
        // A missing viewer or a missing model falls back to -1. A contentHash of -1 therefore
        // always counts as already held. The fallback map is temporary and is never stored.
        return models.getOrDefault(
                        viewer,
                        new Object2LongOpenHashMap<>()
                ).getOrDefault(modelId, -1L) == contentHash;
    }

    /**
     * This returns the literal text "null" for an unknown viewer. A viewer whose models were all
     * cleared yields an empty string.
     */
    public String getModel(UUID viewer) {
        return models.containsKey(viewer)
                ? String.join(", ", models.get(viewer).keySet())
                : "null";
    }

    /**
     * Record that {@code viewer} now holds version {@code contentHash} of {@code modelId},
     * replacing any older version recorded earlier.
     */
    public void markSynced(UUID viewer, String modelId, long contentHash) {
        // put overwrites the earlier hash, so each viewer keeps only one version per model.
        models.computeIfAbsent(viewer, v -> new Object2LongOpenHashMap<>()).put(modelId, contentHash);
    }

    /**
     * After this call, hasModel and hasEmote return false for this viewer, so everything will be
     * sent again.
     */
    public void clearViewer(UUID viewer) {
        models.remove(viewer);
        emotes.remove(viewer);
    }

    /**
     * Drop {@code modelId} from <em>every</em> viewer's cache.
     */
    public void clearModel(String modelId) {
        // The viewer maps stay in place even when this leaves them empty.
        models.values().forEach(m -> m.removeLong(modelId));
    }

    /**
     * Every viewer will be sent every model and emote again.
     */
    public void clearAll() {
        models.clear();
        emotes.clear();
    }

    public boolean playerHasModel(ServerPlayer viewer, String modelId, long contentHash) {
        return hasModel(viewer.getUUID(), modelId, contentHash);
    }

    // --- Emotes ----------------------------------------------------------------------------

    public boolean hasEmote(UUID viewer, String emoteId) {
        // An unknown viewer has no emotes.
        return emotes.getOrDefault(viewer, Collections.emptySet()).contains(emoteId);
    }

    public void markEmoteSynced(UUID viewer, String emoteId) {
        emotes.computeIfAbsent(viewer, v -> new HashSet<>()).add(emoteId);
    }

    /**
     * Drop {@code emoteId} from <em>every</em> viewer's cache.
     */
    public void clearEmote(String emoteId) {
        emotes.values().forEach(s -> s.remove(emoteId));
    }

    public boolean playerHasEmote(ServerPlayer viewer, String emoteId) {
        return hasEmote(viewer.getUUID(), emoteId);
    }

}
