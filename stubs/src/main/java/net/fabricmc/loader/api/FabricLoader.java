// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<ModContainer> mods = new ArrayList<>();
    private Path configDir;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Null until setConfigDir is called in this stub, unlike Fabric Loader, where the config
     * directory is set at startup.
     */
    public Path getConfigDir() {
        return configDir;
    }

    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    public boolean isModLoaded(String id) {
        for (ModContainer mod : mods) {
            if (mod.getMetadata().getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    // Fabric Loader takes this from the fabric.development system property.
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(mods);
    }

    public void addMod(ModContainer mod) {
        mods.add(mod);
    }
}
