/*
 * Turns model hitbox data into Minecraft entity geometry. It builds a per-pose map of
 * EntityDimensions from each hitbox's size and eye height, computes a translation vector from a
 * hitbox's position, and maps a vanilla Pose to a HitboxPoseType.
 */
package me.calrotia.animorph.client.utils;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelHitbox;

import net.minecraft.world.entity.EntityAttachments;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

public class BoxUtils {
    /**
     * A null hitbox gives Vec3.ZERO. Otherwise x and z are both shifted by half of size().x; for
     * example, position (0, 1, 0) with width 0.6 gives (0.3, 1, 0).
     */
    public static Vec3 offset(ModelHitbox hitbox) {
        if (hitbox == null) {
            return Vec3.ZERO;
        }

        double halfWidth = hitbox.size().x() / 2.0; // Used for translation, to put the bounding box origin in the correct place.

        return new Vec3(hitbox.position().x() + halfWidth,
                hitbox.position().y(),
                hitbox.position().z() + halfWidth);
    }

    public static Map<HitboxPoseType, EntityDimensions> toEntityDimensions(Hitboxes hitboxes) {
        final Map<HitboxPoseType, EntityDimensions> dimensionsMap = new HashMap<>();
        // Each pose entry is converted on its own into a new HashMap, so the caller's hitbox map
        // is not modified.
        hitboxes.getHitboxMap().forEach(((type, modelHitbox) -> dimensionsMap.put(type, toEntityDimensions(modelHitbox))));

        return dimensionsMap;
    }

    /**
     * Width comes from size x and height from size y; size z is not read. Attachments are the
     * defaults for that width and height, and false is passed as the fixed flag.
     */
    public static EntityDimensions toEntityDimensions(ModelHitbox hitbox) { // TODO: Add fixed attachments
        float width = (float) hitbox.size().x();
        float height = (float) hitbox.size().y();

        return new EntityDimensions(width, height, hitbox.eyeHeight(), EntityAttachments.createDefault(width, height), false);
    }

    /**
     * Matching is by constant name, so any Pose without a same-named HitboxPoseType constant falls
     * back to STANDING.
     */
    public static HitboxPoseType toHitboxType(Pose pose) {
        try {
            return HitboxPoseType.valueOf(pose.name());
        } catch (IllegalArgumentException exception) {
            return HitboxPoseType.STANDING;
        }
    }
}
