// Stand-in for Fabric API's net.fabricmc.fabric.impl.client.rendering.ArmorRendererRegistryImpl.
package net.fabricmc.fabric.impl.client.rendering;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.world.item.Item;

public final class ArmorRendererRegistryImpl {
    private static final Map<Item, ArmorRenderer> RENDERERS = new HashMap<>();

    private ArmorRendererRegistryImpl() {
    }

    // Called by the mods that bring their own armour renderer.
    public static void register(ArmorRenderer renderer, Item... items) {
        for (Item item : items) {
            RENDERERS.put(item, renderer);
        }
    }

    public static ArmorRenderer get(Item item) {
        return RENDERERS.get(item);
    }
}
