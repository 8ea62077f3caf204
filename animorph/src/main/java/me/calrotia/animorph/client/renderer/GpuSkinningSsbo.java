package me.calrotia.animorph.client.renderer;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

/**
 * Per-frame GPU SSBO transport for instanced skinned mesh rendering.
 *
 * Usage (render-thread only):
 *   1. {@link #upload(FloatBuffer, int, FloatBuffer, int)} — upload all instance + bone data for this frame
 *   2. {@link #beginInstancedDraw(int)} — bind SSBOs to their bindings
 *   3. issue the instanced draw
 *   4. {@link #endInstancedDraw()} — unbind
 *
 * Layout per instance (20 floats, 80 bytes):
 *   floats  0–15 : column-major 4x4 per-instance matrix (GLSL mat4)
 *   floats 16–19 : RGBA vec4 instance color
 */
public final class GpuSkinningSsbo {

    static final int FLOATS_PER_INSTANCE = 20; // 16 matrix + 4 color

    private static final int INST_BINDING = 1;
    private static final int BONE_BINDING = 2;

    private static int instSsboId = -1;
    private static int boneSsboId = -1;
    private static int instAllocated = 0; // float count currently allocated on GPU
    private static int boneAllocated = 0;
    private static int activeCount = 0;

    private GpuSkinningSsbo() {}

    /**
     * Upload all data for this frame. Call once per frame before beginInstancedDraw.
     *
     * @param instData   instance records, FloatBuffer positioned at 0, size = instanceCount * FLOATS_PER_INSTANCE
     * @param instanceCount number of instances
     * @param boneData   all bone matrices, size = totalBones * 16 floats, positioned at 0
     * @param boneFloatCount  number of bone floats (for sizing check)
     */
    public static void upload(FloatBuffer instData, int instanceCount, FloatBuffer boneData, int boneFloatCount) {
        if (instSsboId == -1) instSsboId = GL15.glGenBuffers();
        if (boneSsboId == -1) boneSsboId = GL15.glGenBuffers();

        // Instance data
        int instNeeded = instanceCount * FLOATS_PER_INSTANCE;
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, instSsboId);
        // Grows to twice the need and never shrinks, so a slowly rising count does not reallocate
        // every frame. For example, 10 instances need 200 floats, so 400 floats (1600 bytes) are
        // allocated.
        if (instNeeded > instAllocated) {
            instAllocated = instNeeded * 2;
            // Reallocating drops the old contents, which is harmless because the sub-upload below
            // rewrites from offset 0.
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) instAllocated * Float.BYTES, GL15.GL_DYNAMIC_DRAW);
        }
        // The amount sent is instData's remaining elements, not instanceCount. The buffer must be
        // positioned at the start, limited to the written data, and no larger than the allocation.
        GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0L, instData);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);

        // Bone data
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, boneSsboId);
        // The bone buffer uses the same doubling rule, sized by boneFloatCount, while the upload
        // size comes from boneData's remaining elements.
        if (boneFloatCount > boneAllocated) {
            boneAllocated = boneFloatCount * 2;
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) boneAllocated * Float.BYTES, GL15.GL_DYNAMIC_DRAW);
        }
        GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0L, boneData);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
    }

    /**
     * Bind the instance and bone SSBOs for an instanced draw and record the instance count
     * returned by {@link #getActiveInstanceCount()}.
     */
    public static void beginInstancedDraw(int instanceCount) {
        activeCount = instanceCount;
        // Bindings 1 and 2 must match the shader's binding points and stay clear of binding 0,
        // which GpuSkinMeshVBO uses.
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, INST_BINDING, instSsboId);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BONE_BINDING, boneSsboId);
    }

    public static void endInstancedDraw() {
        activeCount = 0;
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, INST_BINDING, 0);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BONE_BINDING, 0);
    }

    /** Returns the instance count set by the most recent beginInstancedDraw call. */
    public static int getActiveInstanceCount() {
        return activeCount;
    }

    public static void destroy() {
        // Resetting the allocated counts makes the next upload allocate fresh storage.
        if (instSsboId != -1) { GL15.glDeleteBuffers(instSsboId); instSsboId = -1; instAllocated = 0; }
        if (boneSsboId != -1) { GL15.glDeleteBuffers(boneSsboId); boneSsboId = -1; boneAllocated = 0; }
    }

    /**
     * Write one instance's per-instance data into {@code buf}.
     * {@code pose} is column-major in JOML and maps directly to GLSL mat4 column-major.
     */
    public static void writeInstance(FloatBuffer buf, Matrix4f pose,
                                     float r, float g, float b, float a) {
        // JOML column-major: element [col][row] is at m[col*4+row]
        // m00,m01,m02,m03 = column 0 (x-axis)
        // m10,m11,m12,m13 = column 1 (y-axis)
        // m20,m21,m22,m23 = column 2 (z-axis)
        // m30,m31,m32,m33 = column 3 (translation)
        buf.put(pose.m00()); buf.put(pose.m01()); buf.put(pose.m02()); buf.put(pose.m03());
        buf.put(pose.m10()); buf.put(pose.m11()); buf.put(pose.m12()); buf.put(pose.m13());
        buf.put(pose.m20()); buf.put(pose.m21()); buf.put(pose.m22()); buf.put(pose.m23());
        buf.put(pose.m30()); buf.put(pose.m31()); buf.put(pose.m32()); buf.put(pose.m33());
        // Color follows the matrix at offset 16, for 20 floats in total (FLOATS_PER_INSTANCE). The
        // buffer position advances, so the caller must flip or rewind it before upload.
        buf.put(r); buf.put(g); buf.put(b); buf.put(a);
    }
}
