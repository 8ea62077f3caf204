package me.calrotia.animorph.common.models;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import me.calrotia.animorph.common.constants.HitboxPoseType;

/**
 * A model's hitboxes by pose. A pose without its own hitbox uses the STANDING one.
 */
public class Hitboxes {
    private final Map<HitboxPoseType, ModelHitbox> hitboxes = new EnumMap<>(HitboxPoseType.class);

    public void addHitbox(HitboxPoseType type, ModelHitbox hitbox) {
        hitboxes.put(type, hitbox);
    }

    public ModelHitbox getHitbox(HitboxPoseType type) {
        return hitboxes.getOrDefault(type, hitboxes.get(HitboxPoseType.STANDING));
    }

    public Map<HitboxPoseType, ModelHitbox> getHitboxMap() {
        return hitboxes;
    }

    public boolean hasCustomHitboxes() {
        return !hitboxes.isEmpty();
    }

    public Hitboxes copy() {
        Hitboxes copy = new Hitboxes();
        copy.hitboxes.putAll(hitboxes);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Hitboxes that && hitboxes.equals(that.hitboxes);
    }

    /**
     * Poses are hashed by name, so the hash is the same in every JVM (server and client compare
     * content hashes).
     */
    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<HitboxPoseType, ModelHitbox> entry : hitboxes.entrySet()) {
            hash += entry.getKey().name().hashCode() ^ Objects.hashCode(entry.getValue());
        }
        return hash;
    }
}
