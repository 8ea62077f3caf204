package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Global deferred queue for PolyMesh (static + GPU skinned) rendering.
 *
 * <p>Entities enqueue draw calls during the world render pass. A single call to
 * {@link #flush()} draws everything that was queued.
 *
 * <p>Static meshes sharing the same {@link ParsedPolyMesh} reference and texture
 * are drawn instanced via an SSBO.
 *
 * <p>GPU-skinned meshes sharing the same VBO and texture are likewise drawn
 * instanced, with per-instance data and bone palettes uploaded to SSBOs.
 */
public final class PolyMeshGlobalQueue {

    // ── Static mesh draw call ──────────────────────────────────────────────

    /**
     * @param color  ARGB color. Lighting is applied by multiplying RGB by a
     *               light factor sampled for {@code packedLight} at flush time.
     * @param style  render style (blend/cull/alpha) captured at enqueue time so
     *               mixed-style draws in one flush batch state-switch correctly.
     */
    private record DrawCall(
            AbstractPolyMeshVBO vbo,
            Matrix4f poseMatrix,
            ResourceLocation texture,
            int color,
            int packedLight,
            PolyMeshRenderStyle style
    ) {}

    // ── GPU-skinned draw call ──────────────────────────────────────────────

    /**
     * @param boneSnapshot bone palette captured at enqueue time.
     * @param color        ARGB color; lighting applied as in {@link DrawCall}.
     * @param style        render style captured at enqueue time.
     */
    private record GpuSkinnedDrawCall(
            GpuSkinMeshVBO vbo,
            Matrix4f poseMatrix,
            ResourceLocation texture,
            int color,
            int packedLight,
            float[] boneSnapshot,
            PolyMeshRenderStyle style
    ) {}

    // ── Group keys (mesh/VBO identity + texture, ignoring pose / color / snapshot) ──

    /** Key used to group static {@link PolyMeshVBO} draw calls for SSBO instancing. */
    private record GroupKey(ParsedPolyMesh mesh, ResourceLocation texture) {
        /**
         * The mesh is compared by reference, so two separately parsed meshes with identical
         * content fall into different groups and are drawn in separate batches.
         */
        @Override public boolean equals(Object o) {
            if (o instanceof GroupKey g) return mesh == g.mesh && texture.equals(g.texture);
            return false;
        }
        @Override public int hashCode() {
            // Uses the identity hash so that the hash agrees with the reference comparison in
            // equals. A content-based mesh hash would break that contract.
            return System.identityHashCode(mesh) * 31 + texture.hashCode();
        }
    }

    /**
     * Key used to group GPU-skinned draw calls for batched dispatch,
     * by VBO identity and texture.
     */
    private record GpuSkinnedGroupKey(GpuSkinMeshVBO vbo, ResourceLocation texture) {
        /**
         * Same rule as GroupKey: the VBO is matched by reference and the texture by value.
         */
        @Override public boolean equals(Object o) {
            if (o instanceof GpuSkinnedGroupKey g) return vbo == g.vbo && texture.equals(g.texture);
            return false;
        }
        @Override public int hashCode() {
            return System.identityHashCode(vbo) * 31 + texture.hashCode();
        }
    }

    // ── Queue & state ───────────────────────────────────────────────────────

    private static final List<DrawCall> queue = new ArrayList<>();
    private static final List<GpuSkinnedDrawCall> gpuSkinnedQueue = new ArrayList<>();
    /**
     * Set by beginWorldRenderPass and cleared as the first step of flush, including flushes that
     * return early.
     */
    private static boolean worldRenderActive = false;

    // Persistent CPU-side staging buffer for instance data uploads — reused every
    // frame to avoid per-flush allocation and grown when a larger size is needed.
    private static FloatBuffer instanceCpuBuffer = null;
    /**
     * Zero means no buffer has been allocated yet, which forces the first acquire to allocate one.
     */
    private static int instanceCpuCapacity = 0; // in floats

    // Persistent CPU-side staging buffer for bone palette uploads — same pattern,
    // separate because bone data is larger (joints × 16 floats per instance).
    private static FloatBuffer skinnedBoneCpuBuffer = null;
    private static int skinnedBoneCapacity = 0; // in floats

    // Identity matrix for instanced draws (transforms come from the instance SSBO)
    private static final Matrix4f IDENTITY = new Matrix4f();

    // Neutral full-bright light factor — used for emissive styles, which
    // ignore the lightmap.
    private static final float[] FULL_BRIGHT_FACTOR = new float[]{1f, 1f, 1f};

    private PolyMeshGlobalQueue() {}

    // ── API ─────────────────────────────────────────────────────────────────

    /** Marks the start of the world render pass. */
    public static void beginWorldRenderPass() { worldRenderActive = true; }

    /** Returns true while the world render pass is active (until {@link #flush()}). */
    public static boolean isWorldRenderActive() { return worldRenderActive; }

    /** Enqueues a static (rigid) mesh for batched rendering. */
    public static void enqueue(AbstractPolyMeshVBO vbo, Matrix4f poseMatrix,
                               ResourceLocation texture, int color, int packedLight,
                               PolyMeshRenderStyle style) {
        // The pose is copied so that later changes the caller makes to its matrix do not move a
        // draw that is still queued.
        queue.add(new DrawCall(vbo, new Matrix4f(poseMatrix), texture, color,
                packedLight, style));
    }

    /**
     * Enqueues a GPU-skinned mesh for batched rendering via SSBO instancing.
     * All entries with matching VBO + texture are grouped and dispatched
     * with a single draw call.
     *
     * @param boneSnapshot bone palette snapshot for this instance
     * @param style        render style captured at enqueue time
     */
    public static void enqueueGpuSkinned(GpuSkinMeshVBO vbo, Matrix4f poseMatrix,
                                          ResourceLocation texture, int color,
                                          int packedLight,
                                          float[] boneSnapshot,
                                          PolyMeshRenderStyle style) {
        // The pose is copied, but boneSnapshot is stored as given, so the caller must leave that
        // array unchanged until flush runs.
        gpuSkinnedQueue.add(new GpuSkinnedDrawCall(
                vbo, new Matrix4f(poseMatrix), texture, color, packedLight,
                boneSnapshot, style));
    }

    /**
     * Flushes both static and GPU-skinned queues in two phases:
     *
     * <h3>Static</h3>
     * <ol>
     *   <li>Group {@link PolyMeshVBO} calls by ({@link ParsedPolyMesh}, texture)
     *       and draw each group via the SSBO-instanced shader.</li>
     *   <li>All other calls: per-call {@code drawRaw} via the fallback shader.</li>
     *   <li>Without the instanced shader, every call uses the fallback shader.</li>
     * </ol>
     *
     * <h3>GPU-skinned</h3>
     * <ol>
     *   <li>Group calls by ({@link GpuSkinMeshVBO}, texture).</li>
     *   <li>For each group: upload instance + bone SSBOs → bind →
     *       single instanced draw → unbind.</li>
     *   <li>Without the skinned shader, each call is drawn through the fallback shader.</li>
     * </ol>
     */
    public static void flush() {
        // Cleared before any early return, so every flush ends the pass even when nothing is
        // drawn.
        worldRenderActive = false;

        boolean hasStatic = !queue.isEmpty();
        boolean hasSkinned = !gpuSkinnedQueue.isEmpty();
        // With both queues empty, no GL state is touched.
        if (!hasStatic && !hasSkinned) return;

        ShaderInstance instancedShader = AnimorphShaders.getEntityPolyMesh();
        ShaderInstance skinnedShader = AnimorphShaders.getEntitySkinnedPolyMesh();
        ShaderInstance fallbackShader = GameRenderer.getRendertypeEntityTranslucentShader();
        // With no usable shader, the queued calls are dropped rather than kept, so they cannot
        // pile up into the next frame.
        if (fallbackShader == null && instancedShader == null && skinnedShader == null) {
            queue.clear();
            gpuSkinnedQueue.clear();
            return;
        }

        // Enable depth test and depth writes so meshes depth-test against one another.
        RenderSystem.enableDepthTest();
        // Depth writes are forced on here. Styles applied later only change blend and cull, so
        // every path writes depth.
        RenderSystem.depthMask(true);

        // Bind the lightmap texture.
        Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();

        // Cache light factors per packedLight — reused for every group in the flush.
        HashMap<Integer, float[]> lightCache = new HashMap<>();

        // ── static mesh path ──────────────────────────────────────────────
        if (hasStatic && instancedShader != null) {
            // Group by GroupKey preserving insertion order for deterministic
            // render order matching enqueue order.
            LinkedHashMap<GroupKey, List<DrawCall>> staticGroups = new LinkedHashMap<>();
            // Calls whose VBO is not a PolyMeshVBO have no mesh to group by, so they go through
            // the per-call fallback shader.
            List<DrawCall> dynamicCalls = new ArrayList<>();

            for (DrawCall call : queue) {
                if (call.vbo() instanceof PolyMeshVBO) {
                    // Group ALL static poly meshes (including single instances) so that
                    // their instance data always goes through the SSBO.
                    staticGroups.computeIfAbsent(
                            new GroupKey(((PolyMeshVBO) call.vbo()).getMesh(), call.texture()),
                            k -> new ArrayList<>()).add(call);
                } else {
                    dynamicCalls.add(call);
                }
            }

            // Draw groups using the instanced shader.
            ResourceLocation currentTexture = null;
            for (Map.Entry<GroupKey, List<DrawCall>> entry : staticGroups.entrySet()) {
                List<DrawCall> instances = entry.getValue();
                ResourceLocation texture = entry.getKey().texture();

                // The key ignores style, so a whole group is drawn with its first call's style.
                // Calls that share mesh and texture but differ in style take that first style.
                PolyMeshRenderStyle style = instances.get(0).style();
                applyStyleState(style);
                AnimorphShaders.setPolyMeshStyle(style.alphaCutoff(), style.emissive(), style.shaded());

                // Consecutive groups can share a texture while differing in mesh, so the bind is
                // skipped when the texture is unchanged.
                if (!texture.equals(currentTexture)) {
                    RenderSystem.setShaderTexture(0, texture);
                    currentTexture = texture;
                }

                // One staging buffer serves all groups and is cleared on each acquire, so a
                // group's data must be uploaded before the next group acquires it.
                FloatBuffer buf = acquireInstanceBuffer(instances.size());
                for (DrawCall call : instances) {
                    // The light factor scales RGB only, never alpha. Factors are cached per
                    // packedLight for the whole flush.
                    float[] lf = style.emissive()
                            ? FULL_BRIGHT_FACTOR
                            : computeLightFactor(lightCache, call.vbo(), call.packedLight());
                    int c = call.color();
                    // Masking after the shift strips the sign extension of the top byte. Example:
                    // 0x80FF4000 gives a≈0.502, r=1.0, g≈0.251, b=0.
                    float a = ((c >> 24) & 0xFF) / 255f;
                    float r = ((c >> 16) & 0xFF) / 255f;
                    float g = ((c >> 8) & 0xFF) / 255f;
                    float b = (c & 0xFF) / 255f;
                    PolyMeshInstanceSsbo.writeInstance(buf,
                            call.poseMatrix(), r * lf[0], g * lf[1], b * lf[2], a);
                }
                // Flip sets the limit to the floats written and the position to 0, which is the
                // state upload expects.
                buf.flip();

                PolyMeshInstanceSsbo.upload(buf, instances.size());
                PolyMeshInstanceSsbo.beginInstancedDraw(instances.size());
                // Every call in the group shares one mesh, so the first call's VBO stands in for
                // all of them. IDENTITY is passed because each instance's transform comes from the
                // SSBO.
                instances.get(0).vbo().drawRaw(instancedShader, IDENTITY);
                PolyMeshInstanceSsbo.endInstancedDraw();
            }

            // Render dynamic meshes using the fallback shader.
            if (!dynamicCalls.isEmpty() && fallbackShader != null) {
                // Sorting by texture name puts equal textures next to each other, so
                // drawNonInstanced can skip rebinds. List.sort is stable, so enqueue order holds
                // within each texture.
                dynamicCalls.sort(Comparator.comparing(c -> c.texture().toString()));
                drawNonInstanced(dynamicCalls, fallbackShader, lightCache);
            }

        } else if (hasStatic && fallbackShader != null) {
            // No instanced shader available — use fallback for everything.
            queue.sort(Comparator.comparing(c -> c.texture().toString()));
            // The queue is sorted in place. Its order no longer matters because it is cleared at
            // the end of flush.
            drawNonInstanced(queue, fallbackShader, lightCache);
        }

        // ── GPU-skinned instanced path ────────────────────────────────────
        if (hasSkinned && skinnedShader != null) {
            // Group by (VBO, texture) for batched dispatch.
            LinkedHashMap<GpuSkinnedGroupKey, List<GpuSkinnedDrawCall>> skinGroups =
                    new LinkedHashMap<>();
            for (GpuSkinnedDrawCall call : gpuSkinnedQueue) {
                skinGroups.computeIfAbsent(
                        new GpuSkinnedGroupKey(call.vbo(), call.texture()),
                        k -> new ArrayList<>()).add(call);
            }

            for (Map.Entry<GpuSkinnedGroupKey, List<GpuSkinnedDrawCall>> entry :
                    skinGroups.entrySet()) {
                List<GpuSkinnedDrawCall> instances = entry.getValue();
                GpuSkinMeshVBO vbo = entry.getKey().vbo();
                ResourceLocation texture = entry.getKey().texture();
                // Each bone snapshot in this group is expected to hold jointCount × 16 floats, one
                // mat4 per joint.
                int jointCount = vbo.getUniqueJointNames().length;
                int instCount = instances.size();

                PolyMeshRenderStyle style = instances.get(0).style();
                applyStyleState(style);

                // Set uniforms.
                AnimorphShaders.setSkinnedJointCount(jointCount);
                AnimorphShaders.setSkinnedStyle(style.alphaCutoff(), style.emissive(), style.shaded());

                // Bind texture
                RenderSystem.setShaderTexture(0, texture);

                // ── Upload instance data SSBO ──
                FloatBuffer instBuf = acquireInstanceBuffer(instCount);
                for (GpuSkinnedDrawCall call : instances) {
                    float[] lf = style.emissive()
                            ? FULL_BRIGHT_FACTOR
                            : computeLightFactor(lightCache, call.vbo(), call.packedLight());
                    int c = call.color();
                    float a = ((c >> 24) & 0xFF) / 255f;
                    float r = ((c >> 16) & 0xFF) / 255f;
                    float g = ((c >> 8) & 0xFF) / 255f;
                    float b = (c & 0xFF) / 255f;
                    GpuSkinningSsbo.writeInstance(instBuf,
                            call.poseMatrix(), r * lf[0], g * lf[1], b * lf[2], a);
                }
                instBuf.flip();

                // ── Upload bone palette SSBO ──
                int totalBoneFloats = instCount * jointCount * 16;
                // Example: 3 instances of a 20-joint mesh need 3 × 20 × 16 = 960 floats.
                FloatBuffer boneBuf = acquireSkinnedBoneBuffer(totalBoneFloats);
                for (GpuSkinnedDrawCall call : instances) {
                    // Snapshots are appended back to back, so instance i's palette starts at i ×
                    // jointCount × 16 only when every snapshot has exactly that length.
                    boneBuf.put(call.boneSnapshot());
                }
                boneBuf.flip();

                // Instance data and bone data are both uploaded before anything is bound, so the
                // draw below reads only this group's data.
                GpuSkinningSsbo.upload(instBuf, instCount, boneBuf, totalBoneFloats);

                // ── Bind the VBO's skin SSBO ──
                vbo.bindSkinSsbo();

                // ── Bind instance SSBO ──
                GpuSkinningSsbo.beginInstancedDraw(instCount);

                // ── Single instanced draw call for the whole group ──
                vbo.drawRaw(skinnedShader, IDENTITY);

                // ── Unbind both SSBOs ──
                GpuSkinningSsbo.endInstancedDraw();
                vbo.unbindSkinSsbo();
            }

        } else if (hasSkinned && fallbackShader != null) {
            // No skinned shader — fall back to the non-instanced per-call path
            // using the fallback translucent shader.
            gpuSkinnedQueue.sort(Comparator.comparing(c -> c.texture().toString()));
            // Per-call fallback: the pose goes straight to drawRaw and the lit color goes through
            // the shader color. boneSnapshot is not used on this path.
            for (GpuSkinnedDrawCall call : gpuSkinnedQueue) {
                applyStyleState(call.style());
                float[] lf = call.style().emissive()
                        ? FULL_BRIGHT_FACTOR
                        : computeLightFactor(lightCache, call.vbo(), call.packedLight());
                int c = call.color();
                float a = ((c >> 24) & 0xFF) / 255f;
                float r = ((c >> 16) & 0xFF) / 255f;
                float g = ((c >> 8) & 0xFF) / 255f;
                float b = (c & 0xFF) / 255f;
                RenderSystem.setShaderTexture(0, call.texture());
                RenderSystem.setShaderColor(r * lf[0], g * lf[1], b * lf[2], a);
                call.vbo().drawRaw(fallbackShader, call.poseMatrix());
            }
        }

        // applyStyleState leaves the last group's blend and cull settings active, so they are
        // reset here to culling on, blending off and the default blend func.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        // Restore white shader color so subsequent vanilla rendering is unaffected.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Reached on every path past the early returns, so each flush consumes both whole queues.
        queue.clear();
        gpuSkinnedQueue.clear();
    }

    /**
     * Applies per-draw render state (blend toggle + blend func, culling)
     * for a {@link PolyMeshRenderStyle}.
     */
    private static void applyStyleState(PolyMeshRenderStyle style) {
        // Color blends by source alpha. Destination alpha becomes src.a + dst.a × (1 − src.a), so
        // alpha accumulates instead of being scaled down like the color channels.
        if (style.blend()) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
        } else {
            RenderSystem.disableBlend();
        }
        if (style.cull()) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }
    }

    // ── Non-instanced drawing (fallback path) ───────────────────────────────

    /**
     * Draws static-queue calls one-by-one through the given shader, tracking
     * texture state to skip redundant texture binds.  Each call's light factor
     * is applied via {@code ShaderColor}.
     */
    private static void drawNonInstanced(List<DrawCall> calls,
                                         ShaderInstance shader,
                                         HashMap<Integer, float[]> lightCache) {
        // Starts at null so the first call always binds its texture, since equals against null is
        // false.
        ResourceLocation currentTexture = null;
        for (DrawCall call : calls) {
            applyStyleState(call.style());

            if (!call.texture().equals(currentTexture)) {
                RenderSystem.setShaderTexture(0, call.texture());
                currentTexture = call.texture();
            }
            float[] lf = call.style().emissive()
                    ? FULL_BRIGHT_FACTOR
                    : computeLightFactor(lightCache, call.vbo(), call.packedLight());
            int color = call.color();
            float a = ((color >> 24) & 0xFF) / 255f;
            float r = ((color >> 16) & 0xFF) / 255f;
            float g = ((color >> 8) & 0xFF) / 255f;
            float b = (color & 0xFF) / 255f;
            // Lighting reaches the fallback shader only through the shader color, which flush
            // resets to white at the end.
            RenderSystem.setShaderColor(r * lf[0], g * lf[1], b * lf[2], a);

            call.vbo().drawRaw(shader, call.poseMatrix());
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Returns a cached RGB light factor for a given packed light value,
     * computing from the VBO only when the value hasn't been seen yet.
     */
    private static float[] computeLightFactor(HashMap<Integer, float[]> cache,
                                              AbstractPolyMeshVBO vbo, int packedLight) {
        // The cache key is packedLight alone, so the first VBO sampled for a given value supplies
        // the factor for every VBO with that value in this flush.
        float[] lf = cache.get(packedLight);
        if (lf == null) {
            float[] raw = vbo.sampleLightFactor(packedLight);
            // Only the first three components are kept, in a new array, so the cached value is not
            // the array the VBO returned.
            lf = new float[]{raw[0], raw[1], raw[2]};
            cache.put(packedLight, lf);
        }
        return lf;
    }

    /**
     * Returns a persistent CPU-side staging buffer for instance data, reallocating
     * only when the required capacity exceeds the current allocation.
     */
    private static FloatBuffer acquireInstanceBuffer(int instanceCount) {
        // Example: 10 instances × 20 floats = 200 needed. The buffer is then allocated at 400, so
        // a modest increase does not reallocate.
        int needed = instanceCount * PolyMeshInstanceSsbo.FLOATS_PER_INSTANCE;
        if (needed > instanceCpuCapacity) {
            // Old contents are lost on growth. Both callers fill the buffer from the start after
            // every acquire, so nothing depends on them.
            if (instanceCpuBuffer != null) MemoryUtil.memFree(instanceCpuBuffer);
            instanceCpuCapacity = needed * 2;
            instanceCpuBuffer = MemoryUtil.memAllocFloat(instanceCpuCapacity);
        }
        // clear resets position and limit but does not zero the memory. Only the floats written
        // before flip are uploaded.
        instanceCpuBuffer.clear();
        return instanceCpuBuffer;
    }

    /**
     * Returns a persistent CPU-side staging buffer for bone palette data,
     * reallocating only when the required capacity exceeds the current allocation.
     */
    private static FloatBuffer acquireSkinnedBoneBuffer(int floatCount) {
        // Same doubling as acquireInstanceBuffer: a need of 960 floats allocates 1920.
        if (floatCount > skinnedBoneCapacity) {
            if (skinnedBoneCpuBuffer != null) MemoryUtil.memFree(skinnedBoneCpuBuffer);
            skinnedBoneCapacity = floatCount * 2;
            skinnedBoneCpuBuffer = MemoryUtil.memAllocFloat(skinnedBoneCapacity);
        }
        skinnedBoneCpuBuffer.clear();
        return skinnedBoneCpuBuffer;
    }
}
