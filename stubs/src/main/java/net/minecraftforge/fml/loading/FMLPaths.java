// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Forge has more constants.
     */
    CONFIGDIR;

    private Path path;

    public Path get() {
        return path;
    }

    public void set(Path path) {
        this.path = path;
    }
}
