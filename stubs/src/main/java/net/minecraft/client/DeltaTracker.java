// Stand-in for Minecraft's net.minecraft.client.DeltaTracker.
package net.minecraft.client;

public interface DeltaTracker {
    /** No frame loop runs here, so no partial tick has elapsed. */
    DeltaTracker ZERO = runsNormally -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
