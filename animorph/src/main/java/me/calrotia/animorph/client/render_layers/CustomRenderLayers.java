/*
 * Defines the FLAT render type: textured entity quads drawn with no lightmap, no overlay tint, no
 * face culling and no blending, and depth-tested with less-or-equal.
 */
package me.calrotia.animorph.client.render_layers;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class CustomRenderLayers {
    
    /**
     * Util.memoize keeps one RenderType per texture, so repeated calls with an equal
     * ResourceLocation return the same object; 1536 is the buffer size, and
     * createCompositeState(true) marks the type as able to draw outlines.
     */
    public static final Function<ResourceLocation, RenderType> FLAT = Util.memoize(
        (texture) -> RenderType.create(
            "flat",
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            1536,
            RenderType.CompositeState.builder()
                .setShaderState(RenderType.POSITION_COLOR_TEX_LIGHTMAP_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setCullState(RenderStateShard.NO_CULL)
                .setLightmapState(RenderStateShard.NO_LIGHTMAP)
                .setOverlayState(RenderStateShard.NO_OVERLAY)
                .setDepthTestState(RenderType.LEQUAL_DEPTH_TEST)
                .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                .createCompositeState(true)
        )
    );
}
