/*
 * Builds the GPU buffers for one parsed polygon mesh. A static vertex buffer holds triangulated,
 * double-sided geometry. A shader storage buffer holds, for each emitted vertex in the same order,
 * four joint indices and four weights. The constructor derives a deduplicated joint-name list, and
 * positions in that list are the indices written to the storage buffer and the matrix slots filled
 * by buildBoneSnapshot. bindSkinSsbo and unbindSkinSsbo attach and clear the storage buffer at
 * binding 0, drawRaw draws the vertex buffer, and close frees both GL objects.
 */
package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

public class GpuSkinMeshVBO extends AbstractPolyMeshVBO {

    private final VertexBuffer vbo;
    private final ParsedPolyMesh mesh;
    private final int textureWidth;
    private final int textureHeight;
    /**
     * Joint names in first-seen order; a name's array position is its joint index.
     */
    private final String[] uniqueJointNames;
    /**
     * -1 means no storage buffer has been created.
     */
    private int skinSsboId = -1;

    /**
     * The uploads issue GL calls, so construction must run where a GL context is current.
     */
    public GpuSkinMeshVBO(ParsedPolyMesh mesh, int textureWidth, int textureHeight) {
        this.vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.uniqueJointNames = computeUniqueJointNames(mesh);
        uploadVbo();
        uploadSkinSsbo();
    }

    /**
     * Null and empty names are skipped, and LinkedHashSet drops repeats while keeping first-seen
     * order. For example, [["hip","leg"],["leg","arm"]] yields ["hip","leg","arm"], which gives
     * "arm" index 2.
     */
    private static String[] computeUniqueJointNames(ParsedPolyMesh mesh) {
        List<String[]> allJoints = mesh.jointNames();
        if (allJoints == null) {
            return new String[0];
        }
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String[] joints : allJoints) {
            for (String name : joints) {
                if (name != null && !name.isEmpty()) {
                    seen.add(name);
                }
            }
        }
        return seen.toArray(new String[0]);
    }

    /**
     * Each polygon with n ≥ 3 corners is fanned from corner 0 into n−2 triangles. Each triangle is
     * emitted twice with opposite winding (v0,v1,v2 then v0,v2,v1), so both faces exist. A quad
     * therefore gives (4−2)·6 = 12 vertices. Polygons with fewer than three corners contribute
     * nothing.
     */
    private void uploadVbo() {
        int estVerts = 0;
        for (int[][] poly : mesh.polys()) {
            if (poly.length >= 3) {
                estVerts += (poly.length - 2) * 6;
            }
        }
        ByteBufferBuilder raw = new ByteBufferBuilder(estVerts * DefaultVertexFormat.NEW_ENTITY.getVertexSize());
        BufferBuilder builder = new BufferBuilder(raw, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.NEW_ENTITY);

        for (int[][] poly : mesh.polys()) {
            if (poly.length < 3) continue;
            int[] v0 = poly[0];
            for (int i = 1; i < poly.length - 1; i++) {
                int[] v1 = poly[i];
                int[] v2 = poly[i + 1];
                writeVertex(builder, v0);
                writeVertex(builder, v1);
                writeVertex(builder, v2);
                writeVertex(builder, v0);
                writeVertex(builder, v2);
                writeVertex(builder, v1);
            }
        }

        // If the build yields null, nothing is uploaded and the vertex buffer stays empty. The raw
        // buffer is closed in either case.
        MeshData meshData = builder.build();
        if (meshData != null) {
            vbo.bind();
            vbo.upload(meshData);
            VertexBuffer.unbind();
        }
        raw.close();
    }

    /**
     * vi holds indices into the mesh: [0] position, [1] normal, [2] UV. Colour is baked as opaque
     * white, overlay as 0 and light as full bright, and the normal's x component is negated.
     */
    private void writeVertex(BufferBuilder builder, int[] vi) {
        Vector3f pos = mesh.getPosition(vi[0]);
        Vector3f normal = mesh.getNormal(vi[1]);
        Vector2f uv = mesh.getNormalizedUV(vi[2], textureWidth, textureHeight);
        builder
                .addVertex(pos.x, pos.y, pos.z)
                .setColor(1.0f, 1.0f, 1.0f, 1.0f)
                .setUv(uv.x, uv.y)
                .setOverlay(0)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(-normal.x, normal.y, normal.z);
    }

    /**
     * If either joint list or weight list is null, no storage buffer is created; skinSsboId stays
     * -1, so bindSkinSsbo does nothing.
     */
    private void uploadSkinSsbo() {
        List<String[]> jointNamesList = mesh.jointNames();
        List<float[]> weightsList = mesh.weights();
        if (jointNamesList == null || weightsList == null) {
            return;
        }

        Map<String, Integer> indexMap = new HashMap<>();
        for (int i = 0; i < uniqueJointNames.length; i++) {
            indexMap.put(uniqueJointNames[i], i);
        }

        // This count uses the same formula as uploadVbo, giving one 32-byte record per emitted
        // vertex.
        int outputVertexCount = 0;
        for (int[][] poly : mesh.polys()) {
            if (poly.length >= 3) {
                outputVertexCount += (poly.length - 2) * 6;
            }
        }

        // 4 ints (jointIndices) + 4 floats (weights) = 8 * 4 bytes = 32 bytes
        ByteBuffer buf = MemoryUtil.memAlloc(outputVertexCount * 32);

        // This loop mirrors the emission order of uploadVbo but is keyed only by position index
        // v[0], so record k matches vertex k. Changing one loop without the other misaligns joints
        // and geometry.
        for (int[][] poly : mesh.polys()) {
            if (poly.length < 3) continue;
            int[] v0 = poly[0];
            for (int i = 1; i < poly.length - 1; i++) {
                int[] v1 = poly[i];
                int[] v2 = poly[i + 1];
                writeSkinVertex(buf, v0[0], jointNamesList, weightsList, indexMap);
                writeSkinVertex(buf, v1[0], jointNamesList, weightsList, indexMap);
                writeSkinVertex(buf, v2[0], jointNamesList, weightsList, indexMap);
                writeSkinVertex(buf, v0[0], jointNamesList, weightsList, indexMap);
                writeSkinVertex(buf, v2[0], jointNamesList, weightsList, indexMap);
                writeSkinVertex(buf, v1[0], jointNamesList, weightsList, indexMap);
            }
        }

        // flip sets the limit to the bytes written, so glBufferData uploads exactly
        // outputVertexCount·32 bytes; for a single quad, that is 12 records or 384 bytes.
        buf.flip();
        if (skinSsboId == -1) {
            skinSsboId = GL15.glGenBuffers();
        }
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, skinSsboId);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, buf, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        // glBufferData copies client memory, so the native allocation can be freed right after.
        MemoryUtil.memFree(buf);
    }

    /**
     * This always writes exactly 32 bytes. A missing list entry, a slot past the array, a null or
     * empty name, or a name absent from indexMap gives joint index 0, and missing weights give
     * 0.0. For example, names ["leg", null] with weights [0.7, 0.3] and "leg" at index 1 produce
     * indices [1,0,0,0] and weights [0.7,0.3,0,0].
     */
    private static void writeSkinVertex(ByteBuffer buf, int posIdx,
                                        List<String[]> namesList, List<float[]> weightsList,
                                        Map<String, Integer> indexMap) {
        String[] names = posIdx < namesList.size() ? namesList.get(posIdx) : null;
        float[] weights = posIdx < weightsList.size() ? weightsList.get(posIdx) : null;

        for (int i = 0; i < 4; i++) {
            String name = (names != null && i < names.length && names[i] != null && !names[i].isEmpty())
                    ? names[i] : "";
            buf.putInt(name.isEmpty() ? 0 : indexMap.getOrDefault(name, 0));
        }
        for (int i = 0; i < 4; i++) {
            buf.putFloat(weights != null && i < weights.length ? weights[i] : 0.0f);
        }
    }

    /**
     * A new array of n·16 floats is returned, one matrix per joint at offset i·16 in JOML's
     * column-major order. Joints missing from the map get the identity; for example, with 3 joints
     * "arm" fills floats 32–47.
     */
    public float[] buildBoneSnapshot(Map<String, Matrix4f> boneMatrices) {
        int n = uniqueJointNames.length;
        float[] snap = new float[n * 16];
        Matrix4f identity = new Matrix4f();
        for (int i = 0; i < n; i++) {
            Matrix4f mat = boneMatrices.get(uniqueJointNames[i]);
            if (mat != null) {
                mat.get(snap, i * 16);
            } else {
                identity.get(snap, i * 16);
            }
        }
        return snap;
    }

    /**
     * This does nothing when no storage buffer was created.
     */
    public void bindSkinSsbo() {
        if (skinSsboId != -1) {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, skinSsboId);
        }
    }

    /**
     * Binding 0 is cleared unconditionally, whatever was bound there.
     */
    public void unbindSkinSsbo() {
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, 0);
    }

    @Override
    void drawRaw(ShaderInstance shader, Matrix4f poseMatrix) {
        drawVbo(vbo, shader, poseMatrix);
    }

    /**
     * The internal array itself is returned, so altering it would change the joint order used by
     * buildBoneSnapshot.
     */
    public String[] getUniqueJointNames() {
        return uniqueJointNames;
    }

    public ParsedPolyMesh getMesh() {
        return mesh;
    }

    /**
     * Resetting the id makes a repeated call skip the buffer delete.
     */
    @Override
    public void close() {
        vbo.close();
        if (skinSsboId != -1) {
            GL15.glDeleteBuffers(skinSsboId);
            skinSsboId = -1;
        }
    }
}
