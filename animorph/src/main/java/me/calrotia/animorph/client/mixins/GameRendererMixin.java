/*
 * Hooks the head of bobView so a morphed local player's renderer can take over view bobbing. If
 * the renderer looked up for the local player is a PlayerMorphRenderer, renderCamera transforms
 * the matrices, and a true result cancels vanilla bobbing. Any other case leaves vanilla bobbing
 * to run.
 */
package me.calrotia.animorph.client.mixins;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class GameRendererMixin {

    @Shadow @Final private class_310 field_4015;

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void animorph$ModifyViewBobbing(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        // The pattern checks the type and also binds the morph view passed to renderCamera; a null
        // player fails instanceof, so vanilla bobbing runs.
        if (!(this.field_4015.field_1724 instanceof IPlayerMorph player)) return;

        if (!((Object) this.field_4015.method_1561().method_3953(this.field_4015.field_1724) instanceof PlayerMorphRenderer renderer)) {
            return;
        }

        // A false result means the renderer chose not to handle the camera this frame, so vanilla
        // bobbing runs after it.
        if (!renderer.renderCamera(matrices, player, tickDelta)) {
            return;
        }

        ci.cancel();
    }

}
