// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A named render state. The built-in types keep their name and texture; they are given the entity
 * vertex format and quads, as nothing here draws them. create(...) is public here as the project's
 * access widener makes it.
 */
public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    /**
     * Returns a plain RenderType that only records its arguments; Minecraft returns a composite
     * type that sets up its state shards when drawn.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Builds a new type on every call, so two calls with the same texture give objects that are
     * not the same, while Minecraft caches its built-in types per texture. The state holds only
     * the texture, with no shader and with lightmap and overlay left off, while Minecraft's entity
     * types set a shader, lighting and overlay.
     */
    private static RenderType named(String name, @Nullable ResourceLocation texture, boolean outline) {
        CompositeState.CompositeStateBuilder builder = CompositeState.builder();
        if (texture != null) {
            builder.setTextureState(new TextureStateShard(texture, false, false));
        }
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, builder.createCompositeState(outline));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return named("entity_cutout", texture, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return named("entity_cutout_no_cull", texture, true);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return named("entity_solid", texture, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return named("entity_translucent", texture, true);
    }

    public static RenderType entitySmoothCutout(ResourceLocation texture) {
        return named("entity_smooth_cutout", texture, true);
    }

    public static RenderType entityDecal(ResourceLocation texture) {
        return named("entity_decal", texture, true);
    }

    public static RenderType entityNoOutline(ResourceLocation texture) {
        return named("entity_no_outline", texture, true);
    }

    public static RenderType entityShadow(ResourceLocation texture) {
        return named("entity_shadow", texture, true);
    }

    public static RenderType dragonExplosionAlpha(ResourceLocation texture) {
        return named("dragon_explosion_alpha", texture, true);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return named("armor_cutout_no_cull", texture, true);
    }

    public static RenderType createArmorDecalCutoutNoCull(ResourceLocation texture) {
        return named("create_armor_decal_cutout_no_cull", texture, true);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return named("eyes", texture, true);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return named("item_entity_translucent_cull", texture, true);
    }

    public static RenderType crumbling(ResourceLocation texture) {
        return named("crumbling", texture, true);
    }

    public static RenderType text(ResourceLocation texture) {
        return named("text", texture, true);
    }

    public static RenderType textIntensity(ResourceLocation texture) {
        return named("text_intensity", texture, true);
    }

    public static RenderType textPolygonOffset(ResourceLocation texture) {
        return named("text_polygon_offset", texture, true);
    }

    public static RenderType textIntensityPolygonOffset(ResourceLocation texture) {
        return named("text_intensity_polygon_offset", texture, true);
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        return named("text_see_through", texture, true);
    }

    public static RenderType textIntensitySeeThrough(ResourceLocation texture) {
        return named("text_intensity_see_through", texture, true);
    }

    public static RenderType outline(ResourceLocation texture) {
        return named("outline", texture, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) {
        return named("entity_cutout_no_cull", texture, outline);
    }

    public static RenderType entityCutoutNoCullZOffset(ResourceLocation texture, boolean outline) {
        return named("entity_cutout_no_cull_z_offset", texture, outline);
    }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return named("entity_translucent", texture, outline);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) {
        return named("entity_translucent_emissive", texture, outline);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean outline) {
        return named("beacon_beam", texture, outline);
    }

    /**
     * Gets no texture, where Minecraft's glint types bind the enchantment glint texture; the same
     * holds for the glint types below.
     */
    public static RenderType armorEntityGlint() {
        return named("armor_entity_glint", null, false);
    }

    public static RenderType glint() {
        return named("glint", null, false);
    }

    public static RenderType glintTranslucent() {
        return named("glint_translucent", null, false);
    }

    public static RenderType entityGlint() {
        return named("entity_glint", null, false);
    }

    public static RenderType entityGlintDirect() {
        return named("entity_glint_direct", null, false);
    }

    public static RenderType waterMask() {
        return named("water_mask", null, false);
    }

    public static RenderType textBackground() {
        return named("text_background", null, false);
    }

    public static RenderType textBackgroundSeeThrough() {
        return named("text_background_see_through", null, false);
    }

    public static RenderType clouds() {
        return named("clouds", null, false);
    }

    public static RenderType cloudsDepthOnly() {
        return named("clouds_depth_only", null, false);
    }

    public static RenderType lines() {
        return named("lines", null, false);
    }

    public static RenderType lineStrip() {
        return named("line_strip", null, false);
    }

    public static RenderType debugFilledBox() {
        return named("debug_filled_box", null, false);
    }

    public static RenderType debugQuads() {
        return named("debug_quads", null, false);
    }

    public static RenderType debugStructureQuads() {
        return named("debug_structure_quads", null, false);
    }

    public static RenderType debugSectionQuads() {
        return named("debug_section_quads", null, false);
    }

    public static RenderType leash() {
        return named("leash", null, false);
    }

    public static RenderType lightning() {
        return named("lightning", null, false);
    }

    public static RenderType dragonRays() {
        return named("dragon_rays", null, false);
    }

    public static RenderType dragonRaysDepth() {
        return named("dragon_rays_depth", null, false);
    }

    public static RenderType tripwire() {
        return named("tripwire", null, false);
    }

    public static RenderType endPortal() {
        return named("end_portal", null, false);
    }

    public static RenderType endGateway() {
        return named("end_gateway", null, false);
    }

    public static RenderType gui() {
        return named("gui", null, false);
    }

    public static RenderType guiOverlay() {
        return named("gui_overlay", null, false);
    }

    public static RenderType guiTextHighlight() {
        return named("gui_text_highlight", null, false);
    }

    public static RenderType guiGhostRecipeOverlay() {
        return named("gui_ghost_recipe_overlay", null, false);
    }

    /**
     * The width is ignored; Minecraft builds a line state of this width.
     */
    public static RenderType debugLineStrip(double lineWidth) {
        return named("debug_line_strip", null, false);
    }

    /**
     * The u and v offsets are ignored here, as in energySwirl below; Minecraft applies them as a
     * texture offset.
     */
    public static RenderType breezeWind(ResourceLocation texture, float u, float v) {
        return named("breeze_wind", texture, false);
    }

    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return named("energy_swirl", texture, false);
    }

    /**
     * Keeps eight shards and a plain outline flag; Minecraft's composite state also keeps
     * texturing, output, line, layering and colour logic shards and an outline mode.
     */
    public static final class CompositeState {
        private final ShaderStateShard shaderState;
        private final TextureStateShard textureState;
        private final TransparencyStateShard transparencyState;
        private final DepthTestStateShard depthTestState;
        private final CullStateShard cullState;
        private final LightmapStateShard lightmapState;
        private final OverlayStateShard overlayState;
        private final WriteMaskStateShard writeMaskState;
        private final boolean outline;

        private CompositeState(CompositeStateBuilder builder, boolean outline) {
            this.shaderState = builder.shaderState;
            this.textureState = builder.textureState;
            this.transparencyState = builder.transparencyState;
            this.depthTestState = builder.depthTestState;
            this.cullState = builder.cullState;
            this.lightmapState = builder.lightmapState;
            this.overlayState = builder.overlayState;
            this.writeMaskState = builder.writeMaskState;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            /**
             * Shader, texture, cull and write mask start as null here, where Minecraft's builder
             * defaults them to no shader, no texture, culling on and colour-plus-depth writes.
             */
            private ShaderStateShard shaderState;
            private TextureStateShard textureState;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private WriteMaskStateShard writeMaskState;

            public CompositeStateBuilder setShaderState(ShaderStateShard shaderState) {
                this.shaderState = shaderState;
                return this;
            }

            public CompositeStateBuilder setTextureState(TextureStateShard textureState) {
                this.textureState = textureState;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparencyState) {
                this.transparencyState = transparencyState;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard depthTestState) {
                this.depthTestState = depthTestState;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard cullState) {
                this.cullState = cullState;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard lightmapState) {
                this.lightmapState = lightmapState;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard overlayState) {
                this.overlayState = overlayState;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard writeMaskState) {
                this.writeMaskState = writeMaskState;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
