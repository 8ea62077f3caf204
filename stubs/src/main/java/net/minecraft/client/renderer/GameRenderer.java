// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    /** Set when core shaders load; none are loaded here. */
    @Nullable
    private static ShaderInstance rendertypeEntityTranslucentShader;

    private final Minecraft minecraft;
    private final LightTexture lightTexture = new LightTexture();
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return rendertypeEntityTranslucentShader;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** View bobbing only moves the drawn view; no frame is drawn here. */
    private void bobView(PoseStack poseStack, float partialTick) {
    }
}
