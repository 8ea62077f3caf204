// Stand-in for Minecraft's net.minecraft.client.resources.PlayerSkin.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * No texture URL or secure flag.
 */
public record PlayerSkin(ResourceLocation texture, @Nullable ResourceLocation capeTexture,
                         @Nullable ResourceLocation elytraTexture, Model model) {
    public enum Model {
        SLIM,
        WIDE
    }
}
