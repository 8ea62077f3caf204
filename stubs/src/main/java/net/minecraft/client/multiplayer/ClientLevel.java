// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final EntityCallbacks callbacks = new EntityCallbacks();

    public ClientLevel() {
        super(true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    public int getEntityCount() {
        return entitiesById.size();
    }

    /**
     * A second entity with the same id replaces the first here without an end-tracking callback,
     * whereas Minecraft removes the old entity first.
     */
    public void addEntity(Entity entity) {
        entitiesById.put(entity.getId(), entity);
        callbacks.onTrackingStart(entity);
    }

    public void removeEntity(int entityId, Entity.RemovalReason reason) {
        Entity entity = entitiesById.remove(entityId);
        if (entity != null) {
            callbacks.onTrackingEnd(entity);
        }
    }

    final class EntityCallbacks {
        public void onTrackingStart(Entity entity) {
            if (entity instanceof AbstractClientPlayer player) {
                ClientLevel.this.players.add(player);
            }
        }

        public void onTrackingEnd(Entity entity) {
            ClientLevel.this.players.remove(entity);
        }
    }
}
