/*
 * Replaces the player renderer table with a single PlayerMorphRenderer under field_41123. The
 * injection cancels reloadPlayerRenderers at its head, so the method's own body never runs and no
 * other key gets an entry.
 */
package me.calrotia.animorph.client.mixins;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;

import net.minecraft.class_1657;
import net.minecraft.class_5617;
import net.minecraft.class_5619;
import net.minecraft.class_8685;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_5619.class)
public abstract class EntityRenderersMixin {

  @Inject(method = "reloadPlayerRenderers", at = @At("HEAD"), cancellable = true)
  private static void reloadPlayerRenderers(class_5617.class_5618 ctx, CallbackInfoReturnable<Map<class_8685.class_7920, class_897<? extends class_1657>>> cir) {
    ImmutableMap.Builder<class_8685.class_7920, class_897<? extends class_1657>> builder = ImmutableMap.builder();
    // The boolean is false here, matching the field_41123 entry in the dispatcher mixin's own map.
    builder.put(class_8685.class_7920.field_41123, new PlayerMorphRenderer(ctx, new PlayerMorphModel(), false));
    cir.setReturnValue(builder.build());
  }

}
