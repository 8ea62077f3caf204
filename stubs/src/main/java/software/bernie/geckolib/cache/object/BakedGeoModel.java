// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.BakedGeoModel.
package software.bernie.geckolib.cache.object;

import java.util.List;

import software.bernie.geckolib.loading.json.raw.ModelProperties;

/**
 * A baked model: its root bones and the geometry's properties. Record-style accessors, but a
 * non-final class: the project casts it to an interface its mixin adds, which javac refuses for a
 * (final) record.
 */
public class BakedGeoModel {
    private final List<GeoBone> topLevelBones;
    private final ModelProperties properties;

    public BakedGeoModel(List<GeoBone> topLevelBones, ModelProperties properties) {
        this.topLevelBones = topLevelBones;
        this.properties = properties;
    }

    public List<GeoBone> topLevelBones() {
        return this.topLevelBones;
    }

    public ModelProperties properties() {
        return this.properties;
    }
}
