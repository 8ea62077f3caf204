// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

/** A rectangle of an atlas in texture coordinates (0..1). */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /**
     * Takes texture coordinates directly, where Minecraft derives them from the sprite's pixel
     * position and the atlas size.
     */
    protected TextureAtlasSprite(ResourceLocation atlasLocation, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** Maps the 0..1 texture coordinates given to the returned consumer onto this sprite's rectangle. */
    public VertexConsumer wrap(VertexConsumer consumer) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                consumer.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                consumer.setColor(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                consumer.setUv(u0 + (u1 - u0) * u, v0 + (v1 - v0) * v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                consumer.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                consumer.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                consumer.setNormal(x, y, z);
                return this;
            }
        };
    }
}
