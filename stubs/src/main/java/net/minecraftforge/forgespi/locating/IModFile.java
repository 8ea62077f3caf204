// Stand-in for Forge's net.minecraftforge.forgespi.locating.IModFile.
package net.minecraftforge.forgespi.locating;

public interface IModFile {
}
