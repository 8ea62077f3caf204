// Stand-in for Minecraft's net.minecraft.client.resources.metadata.animation.FrameSize.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
