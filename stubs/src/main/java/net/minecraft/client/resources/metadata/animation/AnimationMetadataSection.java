// Stand-in for Minecraft's net.minecraft.client.resources.metadata.animation.AnimationMetadataSection.
package net.minecraft.client.resources.metadata.animation;

import java.util.List;

public class AnimationMetadataSection {
    /** Width or height the metadata leaves unset. */
    private static final int UNKNOWN_SIZE = -1;

    private final List<AnimationFrame> frames;
    private final int frameWidth;
    private final int frameHeight;
    private final int defaultFrameTime;
    private final boolean interpolatedFrames;

    public AnimationMetadataSection(List<AnimationFrame> frames, int frameWidth, int frameHeight, int defaultFrameTime,
                                    boolean interpolatedFrames) {
        this.frames = frames;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.defaultFrameTime = defaultFrameTime;
        this.interpolatedFrames = interpolatedFrames;
    }

    /** An unset side takes the image's; with both unset, frames are squares as wide as the image's shorter side. */
    public FrameSize calculateFrameSize(int imageWidth, int imageHeight) {
        if (frameWidth != UNKNOWN_SIZE || frameHeight != UNKNOWN_SIZE) {
            return new FrameSize(frameWidth != UNKNOWN_SIZE ? frameWidth : imageWidth,
                frameHeight != UNKNOWN_SIZE ? frameHeight : imageHeight);
        }
        int side = Math.min(imageWidth, imageHeight);
        return new FrameSize(side, side);
    }

    /** Gives each listed frame's index and time, a frame without its own time taking the default. */
    public void forEachFrame(FrameOutput output) {
        for (AnimationFrame frame : frames) {
            output.accept(frame.getIndex(), frame.getTime(defaultFrameTime));
        }
    }

    public int getDefaultFrameTime() {
        return defaultFrameTime;
    }

    public boolean isInterpolatedFrames() {
        return interpolatedFrames;
    }

    @FunctionalInterface
    public interface FrameOutput {
        void accept(int index, int time);
    }
}
