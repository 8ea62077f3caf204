// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexBuffer.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    /** GL_UNSIGNED_INT, the index type used for the uploaded index list. */
    private static final int INDEX_TYPE = 0x1405;

    private final Usage usage;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int indexCount;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
    }

    public static void unbind() {
    }

    /** Keeps the mesh's format, mode and index count; the GPU upload itself is not done. */
    public void upload(MeshData mesh) {
        this.format = mesh.format();
        this.mode = mesh.mode();
        this.indexCount = mesh.mode().indexCount(mesh.vertexCount());
        mesh.close();
    }

    public void drawWithShader(Matrix4f modelViewMatrix, Matrix4f projectionMatrix, ShaderInstance shader) {
        draw();
    }

    public void draw() {
        if (mode != null) {
            RenderSystem.drawElements(mode.asGLMode, indexCount, INDEX_TYPE);
        }
    }

    @Override
    public void close() {
        format = null;
        mode = null;
        indexCount = 0;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
