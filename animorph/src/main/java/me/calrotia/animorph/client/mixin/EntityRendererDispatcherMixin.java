/*
 * Makes the entity render dispatcher return a morph renderer for players that replace the default
 * model. Each resource reload builds a fresh pair of morph renderers, one wide and one slim, from
 * the reload's renderer context and stores them in a map keyed by skin model. getRenderer then
 * picks from that map by the player's skin model. The map starts empty and can also be replaced
 * through the accessor interface.
 */
package me.calrotia.animorph.client.mixin;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import me.calrotia.animorph.client.interfaces.IEntityRendererDispatcher;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRendererDispatcherMixin implements ResourceManagerReloadListener, IEntityRendererDispatcher {

    /**
     * Stays empty until the first resource reload fills it.
     */
    @Unique
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> animorph$customModelRenderers = Map.of();

    /**
     * Runs when getRenderer returns and overrides the result only for morph players with
     * default-model replacement turned on; all other entities keep the vanilla renderer.
     */
    @Inject(method = "getRenderer", at = @At("RETURN"), cancellable = true)
    private <T extends Entity> void getRenderer(T entity, CallbackInfoReturnable<EntityRenderer<? super T>> cir) {
        if (entity instanceof IPlayerMorph playerMorph) {
            if (playerMorph.animorph$isReplaceDefaultModel()) {
                // Example: a player with a slim skin gets the slim morph renderer.
                PlayerSkin.Model model = playerMorph.animorph$getPlayer().getSkin().model();
                EntityRenderer<? extends Player> entityRenderer = this.animorph$customModelRenderers.get(model);
                // Fall back to the wide renderer if none exists for this skin model.
                cir.setReturnValue(entityRenderer != null ? (EntityRenderer<? super T>) entityRenderer :
                    (EntityRenderer<T>) this.animorph$customModelRenderers.get(PlayerSkin.Model.WIDE)
                );
            }
        }
    }

    /**
     * Captures the {@link EntityRendererProvider.Context} passed to
     * {@link EntityRenderers#createPlayerRenderers(EntityRendererProvider.Context)} to rebuild the custom renderers.
     * This is called on every resource reload.
     */
    @Redirect(
        method = "onResourceManagerReload", require = 0,
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/EntityRenderers;createPlayerRenderers(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;)Ljava/util/Map;"
        )
    )
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> captureContextForCustomRenderers(EntityRendererProvider.Context context) {
        // Here we get the context
        this.animorph$customModelRenderers = this.reloadCustomModelRenderers(context);
        // The vanilla call is still made and its result handed back to the dispatcher; with the
        // renderers mixin applied, that result holds only a wide morph renderer.
        return EntityRenderers.createPlayerRenderers(context);
    }

    /**
     * Builds the morph renderers for the wide and slim skin models.
     */
    @Unique
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> reloadCustomModelRenderers(EntityRendererProvider.Context context) {
        // Each reload creates new PlayerMorphModel instances, so the wide and slim renderers never
        // share a model, and any renderers from an earlier reload are replaced. The boolean
        // argument is true only for the slim entry.
        ImmutableMap.Builder<PlayerSkin.Model, EntityRenderer<? extends Player>> builder = ImmutableMap.builder();
        builder.put(PlayerSkin.Model.WIDE, new PlayerMorphRenderer(context, new PlayerMorphModel(), false));
        builder.put(PlayerSkin.Model.SLIM, new PlayerMorphRenderer(context, new PlayerMorphModel(), true));
        return builder.build();
    }

    @Override
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> animorph$getCustomModelRenderers() {
        return this.animorph$customModelRenderers;
    }

    @Override
    public void animorph$setCustomModelRenderers(Map<PlayerSkin.Model, EntityRenderer<? extends Player>> renderers) {
        // Replaces the map that getRenderer reads; the given map is stored as is, without copying.
        this.animorph$customModelRenderers = renderers;
    }
}
