// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** Position (3 floats), colour (4 bytes), uv0 (2 floats), overlay and light (2 shorts each), normal (3 bytes + 1 padding). */
    public static final VertexFormat NEW_ENTITY = new VertexFormat(12 + 4 + 8 + 4 + 4 + 4);
}
