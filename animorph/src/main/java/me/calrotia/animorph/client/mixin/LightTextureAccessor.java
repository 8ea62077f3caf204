/*
 * Mixin accessor that exposes LightTexture's private lightPixels image through
 * animorph$getLightPixels.
 */
package me.calrotia.animorph.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LightTexture.class)
public interface LightTextureAccessor {

    @Accessor("lightPixels")
    NativeImage animorph$getLightPixels();
}
