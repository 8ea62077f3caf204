// Stand-in for GeckoLib's software.bernie.geckolib.animatable.client.GeoRenderProvider.
package software.bernie.geckolib.animatable.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Supplies GeckoLib renderers for an item. Only GeckoLib items register a provider, and none exist
 * here, so every item gets the default provider, which has no renderer.
 */
public interface GeoRenderProvider {
    GeoRenderProvider DEFAULT = new GeoRenderProvider() {};

    static GeoRenderProvider of(Item item) {
        return DEFAULT;
    }

    default HumanoidModel<?> getGeoArmorRenderer(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<LivingEntity> original) {
        return null;
    }
}
