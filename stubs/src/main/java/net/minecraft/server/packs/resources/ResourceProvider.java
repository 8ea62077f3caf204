// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceProvider.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Lacks getResourceOrThrow, open and fromMap.
 */
@FunctionalInterface
public interface ResourceProvider {

    Optional<Resource> getResource(ResourceLocation location);
}
