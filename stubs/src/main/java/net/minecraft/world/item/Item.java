// Stand-in for Minecraft's net.minecraft.world.item.Item.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class Item {

    /**
     * Always NONE in this stub, while Minecraft gives EAT for food stacks.
     */
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }
}
