package me.calrotia.animorph.client.ragdoll;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class RagdollManager {

  private static final RagdollManager INSTANCE = new RagdollManager();

  /**
   * Lookups remove expired or cancelled entries lazily, so the map may briefly hold dead states
   * until the next isRagdolled or getState call for that player.
   */
  private final Map<UUID, RagdollState> states = new ConcurrentHashMap<>();

  private RagdollManager() {
  }

  public static RagdollManager getInstance() {
    return INSTANCE;
  }

  /**
   * Starts a ragdoll with hardcoded default personality.
   */
  public void start(UUID playerId, @Nullable Vec3 impulse, long currentTick) {
    start(playerId, impulse, currentTick, Collections.emptyMap());
  }

  /**
   * Starts a ragdoll with custom per-bone personality weights, replacing any existing state for
   * this player.
   */
  public void start(UUID playerId, @Nullable Vec3 impulse, long currentTick,
      Map<String, Float> boneWeights) {
    if (playerId == null) {
      return;
    }
    // Replaces any existing state, which restarts the duration from currentTick. A null playerId
    // is ignored above because ConcurrentHashMap rejects null keys.
    states.put(playerId, new RagdollState(impulse, currentTick,
        RagdollState.DEFAULT_MAX_TICKS, boneWeights));
  }

  public void stop(UUID playerId) {
    RagdollState state = states.get(playerId);
    if (state != null) {
      // Only marks the state cancelled. The entry stays in the map until a later lookup sees it is
      // inactive and removes it.
      state.cancel();
    }
  }

  /**
   * @param currentTick current game tick
   * @return true if ragdoll is active for this uuid
   */
  public boolean isRagdolled(UUID playerId, long currentTick) {
    RagdollState state = states.get(playerId);
    if (state == null) {
      return false;
    }
    if (!state.isActive(currentTick)) {
      // Lazy eviction: an expired or cancelled state is dropped here.
      states.remove(playerId, state);
      return false;
    }
    return true;
  }

  /**
   * Returns the ragdoll state for a player, or {@code null} if not ragdolled. Removes expired or
   * cancelled states.
   */
  @Nullable
  public RagdollState getState(UUID playerId, long currentTick) {
    RagdollState state = states.get(playerId);
    if (state == null) {
      return null;
    }
    if (!state.isActive(currentTick)) {
      states.remove(playerId, state);
      return null;
    }
    return state;
  }

  public void remove(UUID playerId) {
    states.remove(playerId);
  }

  public void clearAll() {
    states.clear();
  }
}
