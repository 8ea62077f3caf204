// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

/**
 * Holds no GL texture id, unlike Minecraft's textures.
 */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
