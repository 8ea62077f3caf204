// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Keeps the render state it is given; no GL call is made. */
public class RenderSystem {
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Map<Integer, ResourceLocation> shaderTextures = new HashMap<>();
    private static final int[] blendFunc = new int[4];
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static boolean blend;

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        shaderTextures.put(unit, texture);
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        blendFunc[0] = srcColor.value;
        blendFunc[1] = dstColor.value;
        blendFunc[2] = srcAlpha.value;
        blendFunc[3] = dstAlpha.value;
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    /**
     * The body is empty and keeps none of its arguments, unlike Minecraft, which passes the mode,
     * count and index type to glDrawElements.
     */
    public static void drawElements(int mode, int count, int type) {
    }
}
