package me.calrotia.animorph.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the local player's morph in first person when its first-person settings show the model.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    @Shadow @Final private Minecraft minecraft;

    /**
     * The level skips the camera entity unless the camera is detached. In first person, the local
     * player is drawn anyway, with the first-person flag set, when its morph shows the model.
     */
    @ModifyExpressionValue(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;isDetached()Z"))
    private boolean animorph$renderFirstPersonModel(boolean detached) {
        if (detached || minecraft.getCameraEntity() != minecraft.player) return detached;
        if (!(minecraft.player instanceof IPlayerMorph playerMorph) || !playerMorph.animorph$isReplaceDefaultModel()
                || !playerMorph.animorph$getFirstPersonProperty().showModel()) return false;

        playerMorph.animorph$setRenderFirstPerson(true);
        return true;
    }

    /**
     * Once the level is drawn, the inventory preview and third person draw the whole model again.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void animorph$endFirstPersonModel(CallbackInfo ci) {
        if (minecraft.player instanceof IPlayerMorph playerMorph) playerMorph.animorph$setRenderFirstPerson(false);
    }
}
