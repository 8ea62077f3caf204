// Stand-in for Minecraft's net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {

    public static final EntityType<Player> PLAYER =
            new EntityType<>(EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F));

    private final EntityDimensions dimensions;

    /**
     * Holds only dimensions; Minecraft's also has factory, category.
     */
    public EntityType(EntityDimensions dimensions) {
        this.dimensions = dimensions;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }
}
