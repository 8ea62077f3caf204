/*
 * Hands each GeckoLib layer render of a morph model to RenderLayerRegistry. Every call reads the
 * morph's current model id and packs the call's pose stack, morph, baked model, render type,
 * buffer source, partial tick and light/overlay values into one AnimorphRenderContext for dispatch
 * under that id.
 */
package me.calrotia.animorph.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.calrotia.animorph.client.api.AnimorphRenderContext;
import me.calrotia.animorph.client.api.RenderLayerRegistry;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ApiRenderLayersDispatcher extends GeoRenderLayer<IPlayerMorph>
{
    public ApiRenderLayersDispatcher(GeoRenderer<IPlayerMorph> renderer)
    {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, IPlayerMorph animatable, BakedGeoModel bakedModel,
                       @Nullable RenderType renderType, MultiBufferSource bufferSource,
                       @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay)
    {
        // The id is read on every call, so a morph that switches models dispatches under the new
        // id from its next render on.
        String modelId = animatable.animorph$getModel().getData().getModelId();
        // The ready-made vertex consumer is not put in the context; only the buffer source goes
        // in, and a buffer for any render type can be fetched from it.
        AnimorphRenderContext ctx = new AnimorphRenderContext(poseStack, animatable, bakedModel, renderType, bufferSource, partialTick, packedLight, packedOverlay);
        RenderLayerRegistry.dispatch(modelId, ctx);
    }
}
