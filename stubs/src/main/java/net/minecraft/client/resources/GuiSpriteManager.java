// Stand-in for Minecraft's net.minecraft.client.resources.GuiSpriteManager.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/gui.png"));

    /**
     * Every name gives the same missing sprite here.
     */
    public TextureAtlasSprite getSprite(ResourceLocation location) {
        return atlas.getSprite(location);
    }
}
