// Stand-in for Minecraft's net.minecraft.world.item.ShieldItem.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/**
 * Has no use method to start blocking.
 */
public class ShieldItem extends Item {

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }
}
