// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * No GL program is compiled and the shader's JSON is not read, so a uniform is made the first time
 * its name is asked for and then keeps the values set on it.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat vertexFormat) throws IOException {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    public Uniform getUniform(String name) {
        return uniforms.computeIfAbsent(name, Uniform::new);
    }

    @Override
    public void close() {
        uniforms.clear();
    }
}
