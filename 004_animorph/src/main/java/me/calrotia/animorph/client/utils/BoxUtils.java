/*
 * Converts model hitbox data into entity dimensions and position offsets, and maps entity poses
 * onto hitbox pose types. Nothing is stored between calls, and a pose type from toHitboxType can
 * key the map that toEntityDimensions builds.
 */
package me.calrotia.animorph.client.utils;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelHitbox;

import net.minecraft.class_243;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_9066;

public class BoxUtils {

    /**
     * A null hitbox returns entityPos unchanged. Otherwise x and z are shifted by the hitbox
     * position plus half its width, and y by the position only. For example, width 2 at position
     * (1, 0, -1) gives an offset of (2, 0, 0).
     */
    public static class_243 fusion(ModelHitbox hitbox, class_243 entityPos) {
        if (hitbox == null) return entityPos;
        double halfWidth = hitbox.size().x() / 2.0;
        return entityPos.method_1031(hitbox.position().x() + halfWidth, hitbox.position().y(), hitbox.position().z() + halfWidth);
    }

    public static Map<HitboxPoseType, class_4048> toEntityDimensions(Hitboxes hitboxes) {
        Map<HitboxPoseType, class_4048> dimensionsMap = new HashMap<>();

        hitboxes.getHitboxMap().forEach((type, modelHitbox) -> dimensionsMap.put(type, toEntityDimensions(modelHitbox)));

        return dimensionsMap;
    }

    public static class_4048 toEntityDimensions(ModelHitbox hitbox) {
        float width = (float) hitbox.size().x();
        float height = (float) hitbox.size().y();

        return new class_4048(width, height, hitbox.eyeHeight(), class_9066.method_55844(width, height), false);
    }

    /**
     * Poses are matched by constant name, and a pose with no same-named constant falls back to
     * STANDING.
     */
    public static HitboxPoseType toHitboxType(class_4050 pose) {
        try {
            return HitboxPoseType.valueOf(pose.name());
        }
        catch (IllegalArgumentException iae){
            return HitboxPoseType.STANDING;
        }
    }
}
