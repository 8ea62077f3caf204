package me.calrotia.animorph.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import me.calrotia.animorph.client.renderer.GpuSkinningSsbo;
import me.calrotia.animorph.client.renderer.PolyMeshInstanceSsbo;

import org.lwjgl.opengl.GL31;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(VertexBuffer.class)
public abstract class VertexBufferInstanceMixin {

    /**
     * Patches vertex buffer draw calls to use instanced rendering when
     * the SSBO is active. Injects into VertexBuffer.draw() at the
     * RenderSystem.drawElements call site. When SSBO has active instances,
     * uses glDrawElementsInstanced instead of the vanilla drawElements.
     */
    @Redirect(method = "draw()V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;drawElements(III)V"))
    private void animorph$redirectDrawElements(int mode, int count, int type) {
        int staticCount = PolyMeshInstanceSsbo.getActiveCount();
        int skinnedCount = GpuSkinningSsbo.getActiveInstanceCount();

        // If both counts are positive, the static mesh count wins. The skinned count is used only
        // when the static count is zero.
        if (staticCount > 0) {
            // Offset 0 reads indices from the start of the bound index buffer, the same range
            // vanilla drawElements uses.
            GL31.glDrawElementsInstanced(mode, count, type, 0L, staticCount);
        } else if (skinnedCount > 0) {
            GL31.glDrawElementsInstanced(mode, count, type, 0L, skinnedCount);
        } else {
            // With no active instances the draw matches vanilla exactly.
            RenderSystem.drawElements(mode, count, type);
        }
    }
}
