/*
 * Holds one player's ragdoll motion and writes it into a GeckoLib model as a decaying sway. The
 * constructor caps the impulse and fixes the start tick. isActive and cancel decide how long the
 * state lives. getElapsed turns ticks plus the partial tick into the time value that applyToModel
 * passes, depth first, down each bone tree from the top-level bones.
 */
package me.calrotia.animorph.client.ragdoll;

import java.util.Collections;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Active ragdoll motion state for a single player.
 *
 * <p>The motion is a decaying oscillation driven by the impulse Vec3. The
 * model's bones read it from {@link #applyToModel}, scaled by
 * {@link #boneWeights}.</p>
 *
 * <p>All bone rotations are <strong>additive</strong> relative to the
 * bones' current rotations.</p>
 */
public final class RagdollState {

  /**
   * Tuning for the sway: DAMPING is the fade rate, FREQUENCY the angular speed per tick,
   * PHASE_STEP the lag per bone depth, BODY_SENS and LIMB_SENS the strength at depths zero and
   * one, and LIMB_DECAY the factor per level below that.
   */
  private static final float DAMPING = 0.080f;
  private static final float FREQUENCY = 0.38f;
  private static final float PHASE_STEP = 0.85f;
  private static final float BODY_SENS = 0.50f;
  private static final float LIMB_SENS = 0.38f;
  private static final float LIMB_DECAY = 0.88f;
  private static final double MAX_IMPULSE = 1.5;
  public static final int DEFAULT_MAX_TICKS = 80;

  private final Vec3 impulse;
  private final long startTick;
  private final int maxTicks;
  private final Map<String, Float> boneWeights;
  private volatile boolean cancelled;

  public RagdollState(Vec3 impulse, long startTick) {
    this(impulse, startTick, DEFAULT_MAX_TICKS, Collections.emptyMap());
  }

  public RagdollState(Vec3 impulse, long startTick, int maxTicks,
      Map<String, Float> boneWeights) {
    // A null impulse becomes zero, which makes every rotation zero; a longer vector is scaled down
    // to length MAX_IMPULSE, so (3, 0, 4) of length 5 becomes (0.9, 0, 1.2).
    Vec3 raw = impulse != null ? impulse : Vec3.ZERO;
    double len = raw.length();
    this.impulse = len > MAX_IMPULSE
        ? raw.scale(MAX_IMPULSE / len)
        : raw;
    this.startTick = startTick;
    this.maxTicks = maxTicks;
    this.boneWeights = boneWeights != null ? boneWeights : Collections.emptyMap();
  }

  public boolean isActive(long currentTick) {
    // With startTick 100 and maxTicks 80 the state is active for ticks 100 through 179, and cancel
    // ends it at once.
    return !cancelled && (currentTick - startTick) < maxTicks;
  }

  public void cancel() {
    cancelled = true;
  }

  public float getElapsed(long currentTick, float partialTick) {
    return (currentTick - startTick) + partialTick;
  }

  /**
   * Apply additive rotations to body bones. Per-bone weights are multiplied into the computed
   * motion after base sensitivity.
   */
  public void applyToModel(BakedGeoModel model, float elapsed) {
    // Computed once per call and shared by all bones; for example exp(-0.08 * 10) is about 0.45
    // after ten ticks.
    float envelope = (float) Math.exp(-DAMPING * elapsed);

    for (GeoBone bone : model.topLevelBones()) {
      applyToBone(bone, 0, elapsed, envelope);
    }
  }

  private void applyToBone(GeoBone bone, int depth, float elapsed, float envelope) {
    // Returning here also skips the whole subtree under a hidden bone.
    if (bone.isHidden()) {
      return;
    }

    float boneWeight = boneWeights.getOrDefault(bone.getName(), 1.0f);
    // A zero weight leaves this bone untouched but still visits its children at the next depth.
    if (boneWeight == 0.0f) {
      for (GeoBone child : bone.getChildBones()) {
        applyToBone(child, depth + 1, elapsed, envelope);
      }
      return;
    }

    float phase = depth * PHASE_STEP;
    float cosPhase = (float) Math.cos(FREQUENCY * elapsed + phase);
    float sinPhase = (float) Math.sin(FREQUENCY * elapsed + phase);

    // Depth 0 uses 0.50, depth 1 uses 0.38, and depth 2 uses 0.38 * 0.88 = 0.3344.
    float baseSens = depth == 0
        ? BODY_SENS
        : LIMB_SENS * (float) Math.pow(LIMB_DECAY, (double) (depth - 1));
    float sens = baseSens * boneWeight;

    float dRotX = (float) ((impulse.z + impulse.y * 0.35) * sens * envelope * cosPhase);
    float dRotZ = (float) ((-impulse.x + impulse.y * 0.20) * sens * envelope * cosPhase);
    // Yaw uses the product of x and z, so it stays zero unless the impulse has both horizontal
    // parts, and it follows the sine rather than the cosine.
    float dRotY = (float) (-impulse.x * impulse.z * 0.25 * sens * envelope * sinPhase);

    // Offsets are added to the current rotation, so applying the same state twice to one pose
    // doubles the sway.
    bone.setRotX(bone.getRotX() + dRotX);
    bone.setRotZ(bone.getRotZ() + dRotZ);
    bone.setRotY(bone.getRotY() + dRotY);

    for (GeoBone child : bone.getChildBones()) {
      applyToBone(child, depth + 1, elapsed, envelope);
    }
  }
}
