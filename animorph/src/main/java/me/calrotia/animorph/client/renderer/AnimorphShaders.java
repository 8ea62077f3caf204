/*
 * Keeps the two entity shader programs for plain and skinned poly meshes in static fields,
 * together with cached handles to their uniforms. register reloads both from a resource provider
 * after closing any previous ones. setShader and setSkinnedShader swap in caller-supplied
 * instances and re-fetch their handles, and close releases both and nulls everything. The style
 * and joint-count setters write only through non-null handles, so before registration, after
 * close, or when a shader lacks a uniform, they do nothing.
 */
package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;

public final class AnimorphShaders {

    /**
     * Each uniform handle belongs to the shader it was fetched from, so every path that replaces
     * or closes a shader also replaces or nulls that shader's handles.
     */
    @Nullable private static ShaderInstance entityPolyMesh = null;
    @Nullable private static ShaderInstance entitySkinnedPolyMesh = null;
    @Nullable private static Uniform skinnedJointCount = null;
    @Nullable private static Uniform polyMeshAlphaCutoff = null;
    @Nullable private static Uniform polyMeshEmissive = null;
    @Nullable private static Uniform polyMeshShaded = null;
    @Nullable private static Uniform skinnedAlphaCutoff = null;
    @Nullable private static Uniform skinnedEmissive = null;
    @Nullable private static Uniform skinnedShaded = null;

    private AnimorphShaders() {}

    /**
     * Calling close first releases the old instances before new ones overwrite the fields. If the
     * second constructor throws, entityPolyMesh is already set while every uniform handle is still
     * null, so the style setters stay no-ops until a later successful call.
     */
    public static void register(ResourceProvider provider) throws IOException {
        close();
        entityPolyMesh = new ShaderInstance(provider, "animorph:entity_poly_mesh",
                DefaultVertexFormat.NEW_ENTITY);
        entitySkinnedPolyMesh = new ShaderInstance(provider, "animorph:entity_skinned_poly_mesh",
                DefaultVertexFormat.NEW_ENTITY);
        // Handles are looked up by name once per load; the setters below tolerate a null handle.
        skinnedJointCount   = entitySkinnedPolyMesh.getUniform("JointCount");
        polyMeshAlphaCutoff = entityPolyMesh.getUniform("AlphaCutoff");
        polyMeshEmissive    = entityPolyMesh.getUniform("Emissive");
        polyMeshShaded      = entityPolyMesh.getUniform("Shaded");
        skinnedAlphaCutoff  = entitySkinnedPolyMesh.getUniform("AlphaCutoff");
        skinnedEmissive     = entitySkinnedPolyMesh.getUniform("Emissive");
        skinnedShaded       = entitySkinnedPolyMesh.getUniform("Shaded");
    }

    @Nullable
    public static ShaderInstance getEntityPolyMesh() { return entityPolyMesh; }

    @Nullable
    public static ShaderInstance getEntitySkinnedPolyMesh() { return entitySkinnedPolyMesh; }

    /**
     * The value is written to the skinned shader's JointCount uniform only.
     */
    public static void setSkinnedJointCount(int count) {
        if (skinnedJointCount != null) skinnedJointCount.set(count);
    }

    /**
     * Booleans are sent as floats. For example, (0.1f, true, false) sets AlphaCutoff 0.1, Emissive
     * 1.0 and Shaded 0.0.
     */
    public static void setPolyMeshStyle(float alphaCutoff, boolean emissive, boolean shaded) {
        if (polyMeshAlphaCutoff != null) polyMeshAlphaCutoff.set(alphaCutoff);
        if (polyMeshEmissive    != null) polyMeshEmissive.set(emissive ? 1.0f : 0.0f);
        if (polyMeshShaded      != null) polyMeshShaded.set(shaded ? 1.0f : 0.0f);
    }

    /**
     * The same conversion applies, but the values go to the skinned shader's copies of these
     * uniforms.
     */
    public static void setSkinnedStyle(float alphaCutoff, boolean emissive, boolean shaded) {
        if (skinnedAlphaCutoff != null) skinnedAlphaCutoff.set(alphaCutoff);
        if (skinnedEmissive    != null) skinnedEmissive.set(emissive ? 1.0f : 0.0f);
        if (skinnedShaded      != null) skinnedShaded.set(shaded ? 1.0f : 0.0f);
    }

    /** Sets the ShaderInstance for poly-mesh rendering and re-caches its uniforms. Pass null to clear. */
    public static void setShader(ShaderInstance shader) {
        entityPolyMesh = shader;
        polyMeshAlphaCutoff = shader != null ? shader.getUniform("AlphaCutoff") : null;
        polyMeshEmissive    = shader != null ? shader.getUniform("Emissive")    : null;
        polyMeshShaded      = shader != null ? shader.getUniform("Shaded")      : null;
    }

    /** Sets the ShaderInstance for skinned rendering and re-caches its uniforms. Pass null to clear. */
    public static void setSkinnedShader(ShaderInstance shader) {
        entitySkinnedPolyMesh = shader;
        skinnedJointCount  = shader != null ? shader.getUniform("JointCount")  : null;
        skinnedAlphaCutoff = shader != null ? shader.getUniform("AlphaCutoff") : null;
        skinnedEmissive    = shader != null ? shader.getUniform("Emissive")    : null;
        skinnedShaded      = shader != null ? shader.getUniform("Shaded")      : null;
    }

    /**
     * After one call all fields are null, so a repeated call does nothing.
     */
    public static void close() {
        if (entityPolyMesh != null) {
            entityPolyMesh.close();
            entityPolyMesh = null;
            polyMeshAlphaCutoff = null;
            polyMeshEmissive    = null;
            polyMeshShaded      = null;
        }
        if (entitySkinnedPolyMesh != null) {
            entitySkinnedPolyMesh.close();
            entitySkinnedPolyMesh = null;
            skinnedJointCount  = null;
            skinnedAlphaCutoff = null;
            skinnedEmissive    = null;
            skinnedShaded      = null;
        }
    }
}
