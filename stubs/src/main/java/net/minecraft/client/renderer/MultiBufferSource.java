// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    VertexConsumer getBuffer(RenderType renderType);

    /** Keeps one builder per render type until the batch ends; ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Builders for other render types stay open in this stub; Minecraft ends the previous
            // shared-buffer batch when a different render type is requested.
            return startedBuilders.computeIfAbsent(renderType,
                type -> new BufferBuilder(sharedBuffer, type.mode(), type.format()));
        }

        public void endBatch() {
            for (BufferBuilder builder : startedBuilders.values()) {
                MeshData mesh = builder.build();
                if (mesh != null) {
                    mesh.close();
                }
            }
            startedBuilders.clear();
        }
    }
}
