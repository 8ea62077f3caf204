// Stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoReplacedEntity.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.EntityType;

public interface GeoReplacedEntity extends GeoAnimatable {
    /** The entity type this animatable draws in place of; null when the implementer names none. */
    default EntityType<?> getReplacingEntityType() {
        return null;
    }
}
