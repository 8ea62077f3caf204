// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer {
    /** The name easter egg: entities called Dinnerbone or Grumm are drawn upside down. */
    public static boolean isEntityUpsideDown(LivingEntity entity) {
        String name = entity.getName().getString();
        return "Dinnerbone".equals(name) || "Grumm".equals(name);
    }
}
