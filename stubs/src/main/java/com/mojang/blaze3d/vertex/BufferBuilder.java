// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

/** Counts the vertices written; their attributes are not kept, as nothing here draws them. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    /** Returns null when no vertex was written. */
    @Nullable
    public MeshData build() {
        if (vertices == 0) {
            return null;
        }
        MeshData mesh = new MeshData(format, mode, vertices);
        // The count is reset so the same builder keeps accepting vertices, whereas Minecraft's
        // builder stops building here and throws on any later vertex.
        vertices = 0;
        return mesh;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // No check is made that the previous vertex received every element of the format, a check
        // Minecraft makes before starting the next vertex.
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
