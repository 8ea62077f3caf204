/*
 * Replaces the vanilla player renderer map. createPlayerRenderers is cancelled at its start and
 * instead returns an immutable map whose only entry maps the wide skin model to a morph renderer
 * built from the given context.
 */
package me.calrotia.animorph.client.mixin;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderers.class)
public abstract class EntityRenderersMixin {

    @Inject(method = "createPlayerRenderers", at = @At("HEAD"), cancellable = true)
    private static void reloadPlayerRenderers(EntityRendererProvider.Context ctx,
                                              CallbackInfoReturnable<Map<PlayerSkin.Model, EntityRenderer<? extends Player>>> cir) {
        ImmutableMap.Builder<PlayerSkin.Model, EntityRenderer<? extends Player>> builder = ImmutableMap.builder();
        // No slim entry is added, so a lookup for the slim model in this map finds nothing; the
        // dispatcher mixin keeps its own separate wide and slim pair.
        builder.put(PlayerSkin.Model.WIDE, new PlayerMorphRenderer(ctx, new PlayerMorphModel(), false));

        cir.setReturnValue(builder.build());
    }
}
