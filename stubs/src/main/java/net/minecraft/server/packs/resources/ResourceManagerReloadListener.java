// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener.
package net.minecraft.server.packs.resources;

/**
 * Not a PreparableReloadListener here.
 */
public interface ResourceManagerReloadListener {

    void onResourceManagerReload(ResourceManager resourceManager);
}
