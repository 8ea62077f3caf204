// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModFile.
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModFile implements IModFile {
    private final SecureJar jar;

    public ModFile(SecureJar jar) {
        this.jar = jar;
    }

    /**
     * Not declared by IModFile, unlike Forge.
     */
    public SecureJar getSecureJar() {
        return jar;
    }
}
