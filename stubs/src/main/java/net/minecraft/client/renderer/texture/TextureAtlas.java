// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/**
 * No resource pack is stitched here, so the atlas holds only its missing-texture sprite, which
 * every name resolves to (here spanning the whole atlas).
 */
public class TextureAtlas extends AbstractTexture {
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location) {
        this.missingSprite = new TextureAtlasSprite(location, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return missingSprite;
    }
}
