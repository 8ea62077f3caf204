/*
 * Reads or replaces, as a whole, the map from player skin model type to the player renderer used
 * for that type.
 */
package me.calrotia.animorph.client.interfaces;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public interface IEntityRendererDispatcher {

    Map<PlayerSkin.Model, EntityRenderer<? extends Player>> animorph$getCustomModelRenderers();

    void animorph$setCustomModelRenderers(Map<PlayerSkin.Model, EntityRenderer<? extends Player>> customModelRenderers);
}
