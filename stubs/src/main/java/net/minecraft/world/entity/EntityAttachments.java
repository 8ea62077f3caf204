// Stand-in for Minecraft's net.minecraft.world.entity.EntityAttachments.
package net.minecraft.world.entity;

// Holds the box size the default attachment points derive from (passengers on top, nametag above).
public class EntityAttachments {

    private final float width;
    private final float height;

    private EntityAttachments(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static EntityAttachments createDefault(float width, float height) {
        return new EntityAttachments(width, height);
    }

    public EntityAttachments scale(float xScale, float yScale, float zScale) {
        return new EntityAttachments(width * xScale, height * yScale);
    }
}
