// Stand-in for Minecraft's net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

// A stack of one item; this host attaches no data components, so get() finds none.
public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null);

    @Nullable
    private final Item item;

    private ItemStack(@Nullable Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.getTagOrEmpty(tag).contains(getItem());
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return null;
    }

    // Glint shows for enchanted stacks; this host has no enchantments.
    public boolean hasFoil() {
        return false;
    }
}
