// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface ArmorRenderer {
}
