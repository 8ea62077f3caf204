/*
 * Lets the entity render dispatcher return morph renderers for players whose model replaces the
 * default one. It keeps its own map from class_8685.class_7920 keys to PlayerMorphRenderer
 * instances, built again at the end of every reload, and getRenderer swaps the returned renderer
 * using that map.
 */
package me.calrotia.animorph.client.mixins;

import com.google.common.collect.ImmutableMap;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;

import me.calrotia.animorph.client.interfaces.IEntityRendererDispatcher;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3300;
import net.minecraft.class_4013;
import net.minecraft.class_5617;
import net.minecraft.class_8685;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class EntityRendererDispatcherMixin implements class_4013, IEntityRendererDispatcher {

  @Unique
  private Map<class_8685.class_7920, class_897<? extends class_1657>> customModelRenderers = Map.of();

  @Inject(method = "getRenderer",
          at = @At("RETURN"),
          cancellable = true)
  private <T extends class_1297> void getRenderer(T entity, CallbackInfoReturnable<class_897<? super T>> cir) {
    // Only entities with replace-default on are affected; all others keep the renderer the
    // dispatcher already picked.
    if (entity instanceof IPlayerMorph playerMorph && playerMorph.animorph$isReplaceDefaultModel()) {
      var model = playerMorph.animorph$getPlayer().method_52814().comp_1629();
      // The key comes from comp_1629 of the player's method_52814; any key without an entry falls
      // back to the field_41123 renderer.
      var entityRenderer = (class_897<? super T>) this.customModelRenderers.get(model);
      cir.setReturnValue(entityRenderer != null ? entityRenderer : (class_897<? super T>) this.customModelRenderers.get(class_8685.class_7920.field_41123));
    }
  }

  @Inject(method = "reload",
          at = @At("TAIL"))
  private void reload(class_3300 manager, CallbackInfo ci, @Local class_5617.class_5618 context) {
    this.customModelRenderers = this.reloadCustomModelRenderers(context);
  }

  @Unique
  private Map<class_8685.class_7920, class_897<? extends class_1657>> reloadCustomModelRenderers(class_5617.class_5618 context) {
    ImmutableMap.Builder<class_8685.class_7920, class_897<? extends class_1657>> builder = ImmutableMap.builder();
    // The two entries use separate PlayerMorphModel instances and differ only in the boolean
    // passed to PlayerMorphRenderer.
    builder.put(class_8685.class_7920.field_41123, new PlayerMorphRenderer(context, new PlayerMorphModel(), false));
    builder.put(class_8685.class_7920.field_41122, new PlayerMorphRenderer(context, new PlayerMorphModel(), true));
    return builder.build();
  }

  @Override
  public Map<class_8685.class_7920, class_897<? extends class_1657>> animorph$getCustomModelRenderers() {
    return this.customModelRenderers;
  }

}
