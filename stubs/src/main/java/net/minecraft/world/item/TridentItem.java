// Stand-in for Minecraft's net.minecraft.world.item.TridentItem.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/**
 * Has no use or releaseUsing logic.
 */
public class TridentItem extends Item {

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }
}
