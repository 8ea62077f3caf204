// Stand-in for Minecraft's com.mojang.blaze3d.vertex.MeshData.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
        this.format = format;
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    VertexFormat format() {
        return format;
    }

    VertexFormat.Mode mode() {
        return mode;
    }

    int vertexCount() {
        return vertexCount;
    }

    /**
     * The body is empty because no buffer is held, whereas Minecraft's close releases the mesh's
     * vertex and index memory.
     */
    @Override
    public void close() {
    }
}
