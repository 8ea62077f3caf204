// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (only passed through by the Fabric command callback).
package net.minecraft.commands;

public interface CommandBuildContext {
}
