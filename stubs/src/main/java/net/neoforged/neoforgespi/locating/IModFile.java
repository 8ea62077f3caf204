// Stand-in for NeoForge's net.neoforged.neoforgespi.locating.IModFile.
package net.neoforged.neoforgespi.locating;

import cpw.mods.jarhandling.SecureJar;

public interface IModFile {
    SecureJar getSecureJar();
}
