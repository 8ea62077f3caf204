// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    /**
     * Holds no registry access.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
