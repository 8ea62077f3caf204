// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

/** Reserves no native memory: the vertices written through it are only counted. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public void close() {
    }
}
