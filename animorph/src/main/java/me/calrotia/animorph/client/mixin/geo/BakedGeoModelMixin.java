/*
 * Gives every baked GeckoLib model two name-keyed maps of cube accessors, one for text
 * placeholders and one for text cubes. Putting an entry under an existing key replaces the earlier
 * one. The map getters return the live maps, so changes made through them alter the model's own
 * state. The by-bone queries filter on each cube's bone name: placeholders come back as the
 * results of animorph$copy, while text cubes come back as the stored instances. Both queries
 * collect into sets.
 */
package me.calrotia.animorph.client.mixin.geo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import me.calrotia.animorph.client.interfaces.geo.BakedGeoModelAccess;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Mixin(BakedGeoModel.class)
public abstract class BakedGeoModelMixin implements BakedGeoModelAccess {
    /**
     * Initialized per model instance, so placeholders are never shared between models.
     */
    @Unique
    private Map<String, GeoCubeAccess> animorph$textPlaceholders = new HashMap<>();

    @Unique
    private Map<String, GeoCubeAccess> animorph$textCubes = new HashMap<>();

    @Override
    public GeoCubeAccess animorph$getPlaceholder(String placeholder) {
        return this.animorph$textPlaceholders.get(placeholder);
    }

    @Override
    public Map<String, GeoCubeAccess> animorph$getPlaceholders() {
        return animorph$textPlaceholders;
    }

    @Override
    public Set<GeoCubeAccess> animorph$getPlaceholdersByGeoBone(String boneName) {
        // Scans every placeholder on each call. A bone with no matching placeholders gives an
        // empty set.
        return this.animorph$textPlaceholders.values().stream()
                .filter(geoCubeAccess -> geoCubeAccess.animorph$getBoneName().equals(boneName))
                .map(GeoCubeAccess::animorph$copy)
                .collect(Collectors.toSet());
    }

    @Override
    public void animorph$putPlaceholder(String placeholder, GeoCubeAccess cube) {
        this.animorph$textPlaceholders.put(placeholder, cube);
    }

    /**
     * Returns the same map as animorph$getPlaceholders.
     */
    @Override
    public Map<String, GeoCubeAccess> getAnimorph$textPlaceholders() {
        return animorph$textPlaceholders;
    }

    @Override
    public Map<String, GeoCubeAccess> getAnimorph$textCubes() {
        return animorph$textCubes;
    }

    @Override
    public void animorph$putTextCube(String placeholder, GeoCubeAccess cube) {
        this.animorph$textCubes.put(placeholder, cube);
    }

    @Override
    public Set<GeoCubeAccess> animorph$getTextCubesByGeoBone(String boneName) {
        // Scans every text cube on each call and returns the stored instances themselves, not the
        // copies that the placeholder query returns.
        return this.animorph$textCubes.values().stream().filter(geoCubeAccess -> geoCubeAccess.animorph$getBoneName().equals(boneName)).collect(Collectors.toSet());
    }
}
