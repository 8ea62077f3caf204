/*
 * Holds the shared drawing and lighting helpers for mesh buffer objects, which subclasses draw
 * through drawRaw. drawVbo binds a VertexBuffer, draws it with the current projection matrix and
 * unbinds it. sampleLightFactor reads the client light texture's pixels at a packed light value
 * and divides each channel by the pixel at (15, 15). The resulting per-channel ratios are returned
 * in one reused array.
 */
package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import me.calrotia.animorph.client.mixin.LightTextureAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public abstract class AbstractPolyMeshVBO implements AutoCloseable {

    /** Reused across calls — callers must consume immediately, never store the reference. */
    private final float[] lightFactorCache = {1.0f, 1.0f, 1.0f};

    abstract void drawRaw(ShaderInstance shader, Matrix4f poseMatrix);

    /**
     * The low 16 bits carry block light and the high 16 bits sky light, each shifted right by 4 to
     * form pixel coordinates. For example, 0x00F000F0 gives (15, 15), so the sampled pixel equals
     * the full-bright pixel and every nonzero channel yields 1.0.
     */
    float[] sampleLightFactor(int packedLight) {
        LightTexture lightTex = Minecraft.getInstance().gameRenderer.lightTexture();
        NativeImage pixels = ((LightTextureAccessor) lightTex).animorph$getLightPixels();
        // With no pixel data, neutral factors of 1.0 are returned.
        if (pixels == null) {
            lightFactorCache[0] = lightFactorCache[1] = lightFactorCache[2] = 1.0f;
            return lightFactorCache;
        }
        int blockLight = (packedLight & 0xFFFF) >> 4;
        int skyLight = ((packedLight >> 16) & 0xFFFF) >> 4;
        int sampledPixel = pixels.getPixelRGBA(blockLight, skyLight);
        int fullBrightPixel = pixels.getPixelRGBA(15, 15);

        // The low byte is read as red, the next as green, then blue.
        float sampledR = (sampledPixel & 0xFF) / 255.0f;
        float sampledG = ((sampledPixel >> 8) & 0xFF) / 255.0f;
        float sampledB = ((sampledPixel >> 16) & 0xFF) / 255.0f;
        float fullBrightR = (fullBrightPixel & 0xFF) / 255.0f;
        float fullBrightG = ((fullBrightPixel >> 8) & 0xFF) / 255.0f;
        float fullBrightB = ((fullBrightPixel >> 16) & 0xFF) / 255.0f;

        // A zero full-bright channel gives 0.0 instead of dividing by zero.
        lightFactorCache[0] = fullBrightR > 0.0f ? sampledR / fullBrightR : 0.0f;
        lightFactorCache[1] = fullBrightG > 0.0f ? sampledG / fullBrightG : 0.0f;
        lightFactorCache[2] = fullBrightB > 0.0f ? sampledB / fullBrightB : 0.0f;
        return lightFactorCache;
    }

    protected static void drawVbo(VertexBuffer vbo, ShaderInstance shader, Matrix4f poseMatrix) {
        vbo.bind();
        vbo.drawWithShader(poseMatrix, RenderSystem.getProjectionMatrix(), shader);
        VertexBuffer.unbind();
    }
}
