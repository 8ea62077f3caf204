package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Map;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * A re-uploadable {@link VertexBuffer} for skinned {@link ParsedPolyMesh} geometry.
 *
 * <p>Unlike {@link PolyMeshVBO}, this VBO is re-uploaded on every {@link #deform} call with
 * the deformed vertex positions and normals. The upload buffer size is computed once at
 * construction time.
 *
 * <p><b>Skinning convention:</b> {@code boneMatrices} passed to {@link #deform} are applied
 * to negated-X rest positions:
 * <pre>
 *   deformedPos = (Σ_i  w_i × M_i.transformPosition(restPos)) / Σ_i  w_i
 * </pre>
 *
 * <p><b>Normal negation:</b> Bedrock polyMesh normals are negated on X during vertex-build
 * ({@link #upload}) — the same convention as {@link PolyMeshVBO}.
 */
public class SkinnedPolyMeshVBO extends AbstractPolyMeshVBO {

    private static final float SCALE = 1f / 16f; // polyMesh coords → MC blocks

    private final VertexBuffer vbo;
    private final ParsedPolyMesh mesh;
    private final int textureWidth;
    private final int textureHeight;

    /** Reused across uploads. */
    private final ByteBufferBuilder uploadBuffer;
    /** One more than the highest normal index the polygons use: the size of the skinned normals. */
    private final int normalCount;

    /**
     * @param mesh          parsed mesh with optional skin data
     * @param textureWidth  texture width in texels (e.g. 64)
     * @param textureHeight texture height in texels (e.g. 64)
     */
    public SkinnedPolyMeshVBO(ParsedPolyMesh mesh, int textureWidth, int textureHeight) {
        // DYNAMIC because deform() re-uploads this buffer on every call.
        this.vbo          = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        this.mesh         = mesh;
        this.textureWidth  = textureWidth;
        this.textureHeight = textureHeight;

        int vertexCount = 0;
        int normalCount = 0;
        for (int[][] poly : mesh.polys()) {
            if (poly.length < 3) continue;
            // This count is exact: (n-2) triangles × 3 vertices × 2 windings. A quad gives 2 × 3 ×
            // 2 = 12 vertices.
            vertexCount += (poly.length - 2) * 3 * 2;
            for (int[] vi : poly) normalCount = Math.max(normalCount, vi[1] + 1);
        }
        this.normalCount = normalCount;
        // Sized once from polys(), so the polygon list must not change after construction.
        this.uploadBuffer = new ByteBufferBuilder(vertexCount * DefaultVertexFormat.NEW_ENTITY.getVertexSize());
    }

    // -------------------------------------------------------------------------
    // CPU skinning
    // -------------------------------------------------------------------------

    /**
     * Re-uploads geometry using the supplied bone transforms.
     *
     * <p>Vertices with zero total weight are transformed by {@code containerMatrix} when it is
     * given, and uploaded in rest pose otherwise. If {@code boneMatrices} does not contain a key
     * for a bone referenced in the weights, that bone is skipped.
     *
     * @param boneMatrices bone-local pivot matrices keyed by Bedrock bone name
     * @param containerMatrix fallback transform applied to unskinned vertices so rest-pose
     *                        geometry follows the active cube/container animation; may be null
     */
    public void deform(Map<String, Matrix4f> boneMatrices, Matrix4f containerMatrix) {
        List<Vector3f> positions  = mesh.positions();
        List<String[]> jointNames = mesh.jointNames();
        List<float[]> weightLists = mesh.weights();

        // Skinned positions and normal matrices are indexed by position index; skinned normals are
        // indexed by normal index.
        int vertCount = positions.size();
        Vector3f[] skinnedPos  = new Vector3f[vertCount];
        Matrix3f[] normalMats  = new Matrix3f[vertCount];

        // These are reused for every vertex instead of being allocated inside the loop.
        Matrix4f combined  = new Matrix4f();
        Matrix3f normalMat = new Matrix3f();

        for (int v = 0; v < vertCount; v++) {
            // --- Accumulate weighted bone matrix ---
            combined.zero();
            float totalWeight = 0f;

            String[] joints = jointNames.get(v);
            float[]  weights = weightLists.get(v);

            // Up to four influences per vertex, so joints and weights each need at least four
            // entries.
            for (int s = 0; s < 4; s++) {
                String boneName = joints[s];
                float  w        = weights[s];
                if (boneName.isEmpty() || w == 0f) continue;

                Matrix4f bm = boneMatrices.get(boneName);
                // A bone missing from the map adds nothing to totalWeight, so the remaining bones
                // are renormalised. With weights 0.6 and 0.4 and the 0.4 bone missing, the total
                // is 0.6 and the matrix is scaled by 1/0.6, so the remaining bone moves the vertex
                // fully.
                if (bm == null) continue;

                addScaled(combined, bm, w);
                totalWeight += w;
            }

            Vector3f restPos  = positions.get(v);
            // Normals are looked up by normal index after this loop.

            // The vertex has no usable influence. It follows containerMatrix, or stays at rest.
            if (totalWeight == 0f) {
                if (containerMatrix != null) {
                    Vector3f bedrockPos = new Vector3f(-restPos.x, restPos.y, restPos.z);
                    Vector3f deformedPos = containerMatrix.transformPosition(bedrockPos);
                    skinnedPos[v] = new Vector3f(-deformedPos.x, deformedPos.y, deformedPos.z);

                    Matrix3f rot = new Matrix3f();
                    // normal() gives the inverse-transpose of the upper 3x3, which keeps normals
                    // perpendicular under non-uniform scale.
                    containerMatrix.normal(rot);
                    normalMats[v] = rot;
                } else {
                    // Copies are taken so the skinned arrays never share objects with the mesh's
                    // rest data.
                    skinnedPos[v]  = new Vector3f(restPos);
                }
                continue;
            }

            // --- Normalise by the total weight ---
            if (Math.abs(totalWeight - 1f) > 1e-4f) {
                // transformPosition is linear in the matrix entries, so transforming by the
                // averaged matrix matches the weighted average of each bone's transformed point.
                scaleAll(combined, 1f / totalWeight);
            }

            // --- Apply to position (Bedrock space, point) ---
            Vector3f bedrockPos = new Vector3f(-restPos.x, restPos.y, restPos.z);
            // JOML writes the result into bedrockPos and returns that same vector.
            Vector3f deformedPos = combined.transformPosition(bedrockPos);
            // Negate X to go back to mesh space
            skinnedPos[v] = new Vector3f(-deformedPos.x, deformedPos.y, deformedPos.z);

            // --- Apply to normal (direction, no translation) ---
            combined.normal(normalMat);
            normalMats[v] = new Matrix3f(normalMat);
        }

        // Each normal is skinned with the matrix of the position it is paired with in a polygon,
        // and stored by normal index for writeVertex.
        Vector3f[] skinnedNorm = new Vector3f[normalCount];
        for (int[][] poly : mesh.polys()) {
            if (poly.length < 3) continue;
            for (int[] vi : poly) {
                Vector3f restNorm = mesh.getNormal(vi[1]);
                Matrix3f nm = normalMats[vi[0]];
                if (nm == null) {
                    skinnedNorm[vi[1]] = new Vector3f(restNorm);
                    continue;
                }
                Vector3f bedrockNorm  = new Vector3f(-restNorm.x, restNorm.y, restNorm.z);
                Vector3f deformedNorm = nm.transform(bedrockNorm).normalize();
                // Positions and normals are stored in mesh space here. writeVertex negates the
                // normal's X once more, the same way PolyMeshVBO does.
                skinnedNorm[vi[1]] = new Vector3f(-deformedNorm.x, deformedNorm.y, deformedNorm.z);
            }
        }

        upload(skinnedPos, skinnedNorm);
    }

    // -------------------------------------------------------------------------
    // GPU upload
    // -------------------------------------------------------------------------

    private void upload(Vector3f[] skinnedPos, Vector3f[] skinnedNorm) {
        BufferBuilder builder = new BufferBuilder(
                uploadBuffer,
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.NEW_ENTITY
        );

        for (int[][] poly : mesh.polys()) {
            if (poly.length < 3) continue;

            int[] v0 = poly[0];
            for (int i = 1; i < poly.length - 1; i++) {
                int[] v1 = poly[i];
                int[] v2 = poly[i + 1];

                writeVertex(builder, v0, skinnedPos, skinnedNorm);
                writeVertex(builder, v1, skinnedPos, skinnedNorm);
                writeVertex(builder, v2, skinnedPos, skinnedNorm);

                writeVertex(builder, v0, skinnedPos, skinnedNorm);
                writeVertex(builder, v2, skinnedPos, skinnedNorm);
                writeVertex(builder, v1, skinnedPos, skinnedNorm);
            }
        }

        MeshData meshData = builder.build();
        // When no vertex was written, nothing is uploaded and the buffer keeps its earlier
        // contents.
        if (meshData != null) {
            vbo.bind();
            vbo.upload(meshData);
            VertexBuffer.unbind();
        }
    }

    private void writeVertex(BufferBuilder builder, int[] vi, Vector3f[] pos, Vector3f[] norm) {
        Vector3f p = pos[vi[0]];
        // If the normal index is beyond the skinned array, an up vector (0, 1, 0) is used instead.
        Vector3f n = (norm != null && vi[1] < norm.length) ? norm[vi[1]] : new Vector3f(0, 1, 0);
        Vector2f uv = mesh.getNormalizedUV(vi[2], textureWidth, textureHeight);

        builder.addVertex(p.x * SCALE, p.y * SCALE, p.z * SCALE)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(uv.x, uv.y)
                .setOverlay(0)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(-n.x, n.y, n.z);
    }

    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    @Override
    void drawRaw(ShaderInstance shader, Matrix4f poseMatrix) {
        // Draws the geometry from the most recent deform() call.
        drawVbo(vbo, shader, poseMatrix);
    }

    @Override
    public void close() {
        vbo.close();
        // uploadBuffer is released here too, so deform() must not be called after close().
        uploadBuffer.close();
    }

    // -------------------------------------------------------------------------
    // Matrix helpers
    // -------------------------------------------------------------------------

    /** {@code dest += m * scalar} for all 16 matrix elements. */
    private static void addScaled(Matrix4f dest, Matrix4f m, float scalar) {
        // Element-wise sum for blending matrices. This is not a matrix product.
        dest.m00(dest.m00() + m.m00() * scalar); dest.m01(dest.m01() + m.m01() * scalar);
        dest.m02(dest.m02() + m.m02() * scalar); dest.m03(dest.m03() + m.m03() * scalar);
        dest.m10(dest.m10() + m.m10() * scalar); dest.m11(dest.m11() + m.m11() * scalar);
        dest.m12(dest.m12() + m.m12() * scalar); dest.m13(dest.m13() + m.m13() * scalar);
        dest.m20(dest.m20() + m.m20() * scalar); dest.m21(dest.m21() + m.m21() * scalar);
        dest.m22(dest.m22() + m.m22() * scalar); dest.m23(dest.m23() + m.m23() * scalar);
        dest.m30(dest.m30() + m.m30() * scalar); dest.m31(dest.m31() + m.m31() * scalar);
        dest.m32(dest.m32() + m.m32() * scalar); dest.m33(dest.m33() + m.m33() * scalar);
    }

    /** Scales every element of {@code m} by {@code s}. */
    private static void scaleAll(Matrix4f m, float s) {
        m.m00(m.m00() * s); m.m01(m.m01() * s); m.m02(m.m02() * s); m.m03(m.m03() * s);
        m.m10(m.m10() * s); m.m11(m.m11() * s); m.m12(m.m12() * s); m.m13(m.m13() * s);
        m.m20(m.m20() * s); m.m21(m.m21() * s); m.m22(m.m22() * s); m.m23(m.m23() * s);
        m.m30(m.m30() * s); m.m31(m.m31() * s); m.m32(m.m32() * s); m.m33(m.m33() * s);
    }
}
