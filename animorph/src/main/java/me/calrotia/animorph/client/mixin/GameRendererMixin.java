/*
 * Hooks the start of GameRenderer's view bobbing so a morph renderer can supply its own camera
 * motion. The local player must implement IPlayerMorph and be drawn by a PlayerMorphRenderer;
 * otherwise vanilla bobbing runs unchanged.
 */
package me.calrotia.animorph.client.mixin;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;

import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * Shadowed client instance, used to reach the local player and its entity renderer.
     */
    @Shadow @Final private Minecraft minecraft;

    @SuppressWarnings({"rawtypes"})
    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void animorph$ModifyViewBobbing(PoseStack matrices, float tickDelta, CallbackInfo ci){
        if(!(minecraft.player instanceof IPlayerMorph playerMorph)) return;
        if(!((Object) minecraft.getEntityRenderDispatcher().getRenderer(minecraft.player) instanceof PlayerMorphRenderer renderer)) return;

        // Only a true result cancels vanilla bobbing; false keeps both transforms.
        if(!renderer.renderCamera(matrices, playerMorph, tickDelta)) return;
        ci.cancel();
    }
}
