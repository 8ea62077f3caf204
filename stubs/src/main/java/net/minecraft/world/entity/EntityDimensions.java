// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lacks withAttachments and the coordinate makeBoundingBox overload found in Minecraft.
 */
public record EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {

    // Eye height defaults to 85% of the height.
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, EntityAttachments.createDefault(width, height), false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, EntityAttachments.createDefault(width, height), true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, attachments, fixed);
    }

    public EntityDimensions scale(float factor) {
        return scale(factor, factor);
    }

    // Fixed dimensions never scale.
    public EntityDimensions scale(float widthFactor, float heightFactor) {
        if (fixed || (widthFactor == 1.0F && heightFactor == 1.0F)) {
            return this;
        }
        return new EntityDimensions(width * widthFactor, height * heightFactor, eyeHeight * heightFactor,
                attachments.scale(widthFactor, heightFactor, widthFactor), false);
    }

    // Box centred on x/z, standing on y.
    public AABB makeBoundingBox(Vec3 position) {
        double halfWidth = width / 2.0F;
        return new AABB(position.x - halfWidth, position.y, position.z - halfWidth,
                position.x + halfWidth, position.y + height, position.z + halfWidth);
    }
}
