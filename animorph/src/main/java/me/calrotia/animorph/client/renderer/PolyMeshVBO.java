package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Builds and caches a {@link VertexBuffer} from a {@link ParsedPolyMesh}.
 *
 * <p>Vertices are baked with the polyMesh's own scale ({@value #SCALE} = 1/16 block per unit),
 * so the Bedrock-space positions can be passed directly to {@link #draw} at render time without
 * any additional scaling.
 *
 * <p>Normals are negated on the X axis to match the Bedrock model geometry (right-hand coordinate
 * conversion). Every triangle is emitted in both windings.
 */
public class PolyMeshVBO extends AbstractPolyMeshVBO {

    /** Bedrock polyMesh unit → Minecraft blocks (1/16). Applied at vertex-build time. */
    private static final float SCALE = 1f / 16f;

    private final VertexBuffer vbo;
    private final ParsedPolyMesh mesh;
    private final int textureWidth;
    private final int textureHeight;

    // Set after the first upload so later calls to upload() do nothing.
    private boolean uploaded = false;

    // Reused model-view matrix buffer for draw().
    private final Matrix4f modelViewCache = new Matrix4f();

    public PolyMeshVBO(ParsedPolyMesh mesh, int textureWidth, int textureHeight) {
        this.vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    /**
     * Builds the vertex data and uploads it to the GPU.
     * Safe to call multiple times — exits immediately after the first upload.
     */
    public void upload() {
        if (uploaded) return;

        // Six vertices per polygon fits one triangle written in both windings. A quad fans into
        // two triangles and writes 12, so larger polygons go past this first estimate.
        int estimatedVertices = mesh.polys().size() * 6;
        int vertexSize = DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        ByteBufferBuilder raw = new ByteBufferBuilder(estimatedVertices * vertexSize);
        BufferBuilder builder = new BufferBuilder(raw, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.NEW_ENTITY);

        for (int[][] poly : mesh.polys()) {
            // Points and edges form no triangle and are skipped.
            if (poly.length < 3) continue;
            int[] v0 = poly[0];
            // Fan triangulation around poly[0]. An n-gon gives n-2 triangles, so quad [a,b,c,d]
            // gives (a,b,c) and (a,c,d).
            for (int i = 1; i < poly.length - 1; i++) {
                int[] v1 = poly[i];
                int[] v2 = poly[i + 1];

                // Both windings emitted per triangle.
                writeVertex(builder, v0);
                writeVertex(builder, v1);
                writeVertex(builder, v2);

                // The reversed copy keeps each face visible from both sides whatever the
                // face-culling state is.
                writeVertex(builder, v0);
                writeVertex(builder, v2);
                writeVertex(builder, v1);
            }
        }

        // build() returns null when no vertex was written, for example when every polygon had
        // fewer than 3 corners. In that case nothing is uploaded.
        MeshData mesh = builder.build();
        if (mesh != null) {
            vbo.bind();
            vbo.upload(mesh);
            VertexBuffer.unbind();
        }

        raw.close();
        // This is set even when nothing was uploaded, so an empty mesh is not rebuilt on every
        // call.
        uploaded = true;
    }

    private void writeVertex(BufferBuilder builder, int[] vi) {
        // vi holds three indices: position, normal and UV.
        Vector3f pos = mesh.getPosition(vi[0]);
        Vector3f normal = mesh.getNormal(vi[1]);
        Vector2f uv = mesh.getNormalizedUV(vi[2], textureWidth, textureHeight);

        // Vertices are baked full-bright. Real lighting is applied later through the
        // shader colour in draw().
        builder.addVertex(pos.x * SCALE, pos.y * SCALE, pos.z * SCALE)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(uv.x, uv.y)
                .setOverlay(0)
                .setLight(LightTexture.FULL_BRIGHT)
                // Negate X to convert Bedrock's right-hand normals to Minecraft's left-hand space.
                .setNormal(-normal.x, normal.y, normal.z);
    }

    public ParsedPolyMesh getMesh() {
        return mesh;
    }

    @Override
    void drawRaw(ShaderInstance shader, Matrix4f poseMatrix) {
        // Before upload() the buffer holds no data, so drawing is skipped.
        if (!uploaded) return;
        drawVbo(vbo, shader, poseMatrix);
    }

    /**
     * Draws the VBO with the given world-space pose matrix.
     *
     * @param poseMatrix  pose stack matrix (visual rotation, translation, etc.)
     * @param texture     GL texture to bind
     * @param color       ARGB tint; pass {@code 0xFFFFFFFF} for no tint
     * @param packedLight packed light value from the entity renderer
     */
    public void draw(Matrix4f poseMatrix, ResourceLocation texture, int color, int packedLight) {
        if (!uploaded) return;

        // The shader can be null while shaders are not loaded, so the draw is skipped.
        ShaderInstance shader = GameRenderer.getRendertypeEntityTranslucentShader();
        if (shader == null) return;

        // Unpacks the ARGB tint. For example 0x80FF0000 gives alpha 128/255 ≈ 0.50, red 1, green 0
        // and blue 0.
        float alpha = ((color >> 24) & 0xFF) / 255f;
        float red   = ((color >> 16) & 0xFF) / 255f;
        float green = ((color >>  8) & 0xFF) / 255f;
        float blue  = ( color        & 0xFF) / 255f;

        // The baked light is full-bright, so the packed light is applied as per-channel factors
        // multiplied into the tint.
        float[] lightFactor = sampleLightFactor(packedLight);

        // Copy into the reused buffer instead of allocating a new Matrix4f every frame
        modelViewCache.set(RenderSystem.getModelViewMatrix()).mul(poseMatrix);

        RenderSystem.setShaderTexture(0, texture);
        Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.setShaderColor(red * lightFactor[0], green * lightFactor[1], blue * lightFactor[2], alpha);

        // Enable depth test so closer PolyMesh geometry correctly occludes entities behind it,
        // and 3D depth between PolyMesh and entities is resolved properly.
        RenderSystem.enableDepthTest();

        // Enable depth writes so PolyMesh participates in depth testing correctly.
        RenderSystem.depthMask(true);

        RenderSystem.enableBlend();
        // Alpha uses ONE / ONE_MINUS_SRC_ALPHA, so the destination alpha builds up instead of
        // being scaled by the source alpha twice.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        drawVbo(vbo, shader, modelViewCache);

        // Blend state and shader colour are restored so later draws are not tinted. Depth test and
        // depth writes stay enabled.
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    @Override
    public void close() {
        vbo.close();
    }
}
