// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PlayerLookup.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    // The players tracking the entity in its level.
    public static Collection<ServerPlayer> tracking(Entity entity) {
        return ((ServerLevel) entity.level()).getChunkSource().getTrackers(entity);
    }
}
