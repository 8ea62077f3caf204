// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.io.IOException;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface CoreShaderRegistrationCallback {
    Event<CoreShaderRegistrationCallback> EVENT = EventFactory.createArrayBacked(CoreShaderRegistrationCallback.class, callbacks -> context -> {
        for (CoreShaderRegistrationCallback callback : callbacks) {
            callback.registerShaders(context);
        }
    });

    void registerShaders(RegistrationContext context) throws IOException;

    // Given by the shader loader that fires the event.
    @FunctionalInterface
    interface RegistrationContext {
        void register(ResourceLocation id, VertexFormat vertexFormat, Consumer<ShaderInstance> loadCallback) throws IOException;
    }
}
