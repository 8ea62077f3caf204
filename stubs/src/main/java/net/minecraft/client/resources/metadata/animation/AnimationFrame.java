// Stand-in for Minecraft's net.minecraft.client.resources.metadata.animation.AnimationFrame.
package net.minecraft.client.resources.metadata.animation;

public class AnimationFrame {
    /** Time given when the frame sets none: the animation's default frame time applies. */
    private static final int UNKNOWN_FRAME_TIME = -1;

    private final int index;
    private final int time;

    public AnimationFrame(int index) {
        this(index, UNKNOWN_FRAME_TIME);
    }

    public AnimationFrame(int index, int time) {
        this.index = index;
        this.time = time;
    }

    public int getIndex() {
        return index;
    }

    public int getTime(int defaultTime) {
        return time == UNKNOWN_FRAME_TIME ? defaultTime : time;
    }
}
