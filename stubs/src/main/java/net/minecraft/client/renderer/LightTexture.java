// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

public class LightTexture {
    /** Block light 15 and sky light 15, each stored times 16. */
    public static final int FULL_BRIGHT = 0xF000F0;

    /** 16x16 lightmap (block light by sky light); no frame updates it here, so it stays as allocated. */
    private final NativeImage lightPixels = new NativeImage(16, 16, false);

    LightTexture() {
    }

    public void turnOnLightLayer() {
    }
}
