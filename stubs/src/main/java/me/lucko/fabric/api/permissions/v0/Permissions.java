// Stand-in for fabric-permissions-api's me.lucko.fabric.api.permissions.v0.Permissions.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.world.entity.Entity;

public final class Permissions {
    private Permissions() {
    }

    // No permission provider is installed, so the entity's op level decides.
    public static boolean check(Entity entity, String permission, int defaultRequiredLevel) {
        return entity.hasPermissions(defaultRequiredLevel);
    }
}
