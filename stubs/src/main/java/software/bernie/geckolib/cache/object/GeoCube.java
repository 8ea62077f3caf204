// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoCube.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

/**
 * A baked cube: its faces, pivot and size in model pixels, rotation in radians. Record-style
 * accessors, but a non-final class: the project casts it to interfaces its mixins add, which
 * javac refuses for a (final) record.
 */
public class GeoCube {
    private final GeoQuad[] quads;
    private final Vec3 pivot;
    private final Vec3 rotation;
    private final Vec3 size;
    private final double inflate;
    private final boolean mirror;

    public GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
        this.quads = quads;
        this.pivot = pivot;
        this.rotation = rotation;
        this.size = size;
        this.inflate = inflate;
        this.mirror = mirror;
    }

    public Vec3 pivot() {
        return this.pivot;
    }

    public Vec3 rotation() {
        return this.rotation;
    }
}
