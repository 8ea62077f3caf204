// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named piece of render state; the constants are public here as the project's access widener makes them. */
public abstract class RenderStateShard {
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_entity_translucent");
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard("rendertype_entity_translucent_emissive");
    public static final ShaderStateShard POSITION_COLOR_TEX_LIGHTMAP_SHADER = new ShaderStateShard("position_color_tex_lightmap");
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    public static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    public static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    public static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    protected final String name;

    /**
     * Takes only a name, unlike Minecraft, whose shards also take setup and clear actions that
     * change GL state when a type is drawn; here no shard changes any state.
     */
    public RenderStateShard(String name) {
        this.name = name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * Takes a shader name, where Minecraft takes a supplier of the shader instance.
         */
        public ShaderStateShard(String shaderName) {
            super(shaderName);
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture");
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        private final boolean enabled;

        public CullStateShard(boolean enabled) {
            super("cull");
            this.enabled = enabled;
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        private final boolean enabled;

        public LightmapStateShard(boolean enabled) {
            super("lightmap");
            this.enabled = enabled;
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        private final boolean enabled;

        public OverlayStateShard(boolean enabled) {
            super("overlay");
            this.enabled = enabled;
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;

        /**
         * Keeps only the label, not the GL depth function Minecraft passes with it.
         */
        public DepthTestStateShard(String functionName) {
            super("depth_test");
            this.functionName = functionName;
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state");
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }
    }
}
