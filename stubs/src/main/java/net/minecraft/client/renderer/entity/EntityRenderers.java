// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderers.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public class EntityRenderers {
    /** No vanilla player renderer exists in the stand-in, so there is none to build. */
    public static Map<PlayerSkin.Model, EntityRenderer<? extends Player>> createPlayerRenderers(EntityRendererProvider.Context context) {
        return Map.of();
    }
}
