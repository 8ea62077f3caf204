package me.calrotia.animorph.client.api;

import me.calrotia.animorph.client.interfaces.IPlayerData;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Container holding the data needed to render on a morphed player's model:
 * the matrix stack, the player data, the baked model, the render type and buffers,
 * the partial tick and the packed light and overlay values.
 */
public record AnimorphRenderContext(
		class_4587 matrices,
		IPlayerData animatable,
		BakedGeoModel bakedModel,
		@Nullable class_1921 renderType,
		class_4597 bufferSource,
		float partialTick,
		int packedLight,
		int packedOverlay) {
}
