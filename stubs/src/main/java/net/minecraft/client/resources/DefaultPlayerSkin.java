// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    /** Only the wide default skin is known here, so every player without a skin gets it. */
    private static final PlayerSkin DEFAULT = new PlayerSkin(
        ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, PlayerSkin.Model.WIDE);

    public static PlayerSkin get(UUID uniqueId) {
        return DEFAULT;
    }
}
