// Stand-in for Forge's net.minecraftforge.network.ChannelBuilder.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;

/**
 * Has none of Forge's version or acceptance options.
 */
public final class ChannelBuilder {
    private final ResourceLocation name;

    private ChannelBuilder(ResourceLocation name) {
        this.name = name;
    }

    public static ChannelBuilder named(ResourceLocation name) {
        return new ChannelBuilder(name);
    }

    public EventNetworkChannel eventNetworkChannel() {
        return EventNetworkChannel.create(name);
    }
}
