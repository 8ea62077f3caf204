// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {

    private final IoSupplier<InputStream> streamSupplier;

    /**
     * No source pack or metadata, unlike Minecraft.
     */
    public Resource(IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }
}
