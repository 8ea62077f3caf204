// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModFileInfo.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

/**
 * NeoForge declares more.
 */
public interface IModFileInfo {
    IModFile getFile();
}
