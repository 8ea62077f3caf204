// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(frustum));
    }

    /**
     * Tests world coordinates as given; Minecraft first subtracts the camera position.
     */
    public boolean isVisible(AABB box) {
        return intersection.testAab((float) box.minX, (float) box.minY, (float) box.minZ,
            (float) box.maxX, (float) box.maxY, (float) box.maxZ);
    }
}
