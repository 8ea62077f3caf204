// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends Item {

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    /**
     * Fixed at 25 in this stub, while Minecraft returns the stack's charge time plus 3.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 25;
    }
}
