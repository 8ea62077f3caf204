package me.calrotia.animorph.client.renderer;

import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL30.glBindBufferBase;
import static org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;

/**
 * Manages the persistent SSBO that holds per-instance transforms and
 * color/light factors for instanced poly-mesh rendering.
 *
 * <h3>SSBO layout (std430, 80 bytes per instance)</h3>
 * <pre>
 * Offset  Size  Content
 *   0      64   mat4   aTransform      (4 × 16 bytes, column-major)
 *  64      16   vec4   instanceData    (RGBA color multiplied by the light factor)
 * </pre>
 *
 * <p>The SSBO is created on first upload and grows automatically.  A single
 * instance is shared across all poly-mesh VBOs.</p>
 */
public final class PolyMeshInstanceSsbo {

    /** 16 floats for mat4, 4 floats for instanceData → 20 floats = 80 bytes, already aligned to vec4. */
    static final int FLOATS_PER_INSTANCE = 20;
    /**
     * Must match the binding index the instanced poly-mesh shader declares for this buffer.
     */
    static final int SSBO_BINDING = 0;

    /**
     * -1 marks that no GL buffer exists yet. upload creates one lazily, so the first upload must
     * run with a current GL context.
     */
    private static int ssboId = -1;
    private static int allocatedFloats = 0; // total capacity in floats
    private static int activeCount = 0;     // number of instances in current draw

    private PolyMeshInstanceSsbo() {}

    /**
     * Uploads instance data to the GPU SSBO.
     * The buffer must contain {@code instanceCount * FLOATS_PER_INSTANCE}
     * floats in the layout described above and be ready for reading
     * (i.e. position at 0, limit set).
     */
    public static void upload(FloatBuffer data, int instanceCount) {
        if (ssboId == -1) {
            ssboId = glGenBuffers();
        }
        int needed = instanceCount * FLOATS_PER_INSTANCE;
        glBindBuffer(GL_SHADER_STORAGE_BUFFER, ssboId);
        // Growth reallocates with double headroom and discards old contents. This is harmless
        // because every upload rewrites from offset 0. Example: 10 instances → 200 floats,
        // allocated as 400 floats = 1600 bytes.
        if (needed > allocatedFloats) {
            allocatedFloats = needed * 2; // grow with headroom
            glBufferData(GL_SHADER_STORAGE_BUFFER,
                    (long) allocatedFloats * Float.BYTES,
                    GL_DYNAMIC_DRAW);
        }
        // Writes the buffer's remaining floats at offset 0, so the data must already be flipped.
        glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0L, data);
        glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
    }

    /**
     * Binds the instance SSBO at binding point 0 for the upcoming draw.
     * Must be called after uploading instance data and before the draw call.
     *
     * @param instanceCount number of instances (stored in {@link #activeCount})
     */
    public static void beginInstancedDraw(int instanceCount) {
        // Binds the whole buffer at the indexed binding. activeCount is only bookkeeping for
        // getActiveCount.
        activeCount = instanceCount;
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, SSBO_BINDING, ssboId);
    }

    /** Unbinds the SSBO after the draw call. */
    public static void endInstancedDraw() {
        activeCount = 0;
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, SSBO_BINDING, 0);
    }

    /** @return the number of instances in the current batch, or 0 if none. */
    public static int getActiveCount() { return activeCount; }

    public static void destroy() {
        if (ssboId != -1) {
            glDeleteBuffers(ssboId);
            ssboId = -1;
            // Reset so that a later upload creates and sizes a new buffer.
            allocatedFloats = 0;
        }
    }

    /**
     * Encodes a single instance into exactly {@link #FLOATS_PER_INSTANCE} floats
     * in {@code buf}.
     *
     * @param buf  write buffer (position advanced by FLOATS_PER_INSTANCE)
     * @param pose model-view matrix (written column-major)
     * @param r    red channel
     * @param g    green channel
     * @param b    blue channel
     * @param a    alpha
     */
    public static void writeInstance(FloatBuffer buf, Matrix4f pose,
                                      float r, float g, float b,
                                      float a) {
        // Write mat4 in std430 column-major order (16 floats).
        // Column 0: m00, m01, m02, m03
        buf.put(pose.m00()); buf.put(pose.m01()); buf.put(pose.m02()); buf.put(pose.m03());
        // Column 1: m10, m11, m12, m13
        buf.put(pose.m10()); buf.put(pose.m11()); buf.put(pose.m12()); buf.put(pose.m13());
        // Column 2: m20, m21, m22, m23
        buf.put(pose.m20()); buf.put(pose.m21()); buf.put(pose.m22()); buf.put(pose.m23());
        // Column 3: m30, m31, m32, m33
        buf.put(pose.m30()); buf.put(pose.m31()); buf.put(pose.m32()); buf.put(pose.m33());
        // instanceData: 4 floats as RGBA
        buf.put(r); buf.put(g); buf.put(b); buf.put(a);
    }
}
