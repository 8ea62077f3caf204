package me.calrotia.animorph.client.api;

import me.calrotia.animorph.client.interfaces.IPlayerData;

import net.minecraft.client.renderer.RenderType;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Container holding the data needed to render on a morphed player's model:
 * the matrix stack, the player data, the baked model, the render type and buffers,
 * the partial tick and the packed light and overlay values.
 */
public record AnimorphRenderContext(
		PoseStack matrices,
		IPlayerData animatable,
		BakedGeoModel bakedModel,
		@Nullable RenderType renderType,
		MultiBufferSource bufferSource,
		float partialTick,
		int packedLight,
		int packedOverlay) {
}
