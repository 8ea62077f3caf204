// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Overlay coordinates u = 0, v = 10 (low and high 16 bits): the untinted row. */
    public static final int NO_OVERLAY = 10 << 16;
}
