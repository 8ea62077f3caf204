// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum Mode {
        TRIANGLES,
        QUADS;

        /** GL_TRIANGLES: quads too are drawn as indexed triangles. */
        public final int asGLMode = 4;

        /** Each quad is drawn as two triangles, so six indices per four vertices. */
        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }
}
