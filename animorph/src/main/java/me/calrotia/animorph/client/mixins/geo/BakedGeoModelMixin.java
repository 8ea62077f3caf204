/*
 * Gives each baked model two maps from a string key to text cube accessors, one for placeholder
 * cubes and one for plain text cubes. BakedModelFactoryBuiltinMixin fills them when a model is
 * constructed. Lookups by bone name filter on each cube's stored bone name.
 */
package me.calrotia.animorph.client.mixins.geo;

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
     * Keyed by placeholder; putting a key again replaces the earlier cube.
     */
    @Unique
    private Map<String, GeoCubeAccess> animorph$textPlaceholders = new HashMap<>();

    /**
     * Keyed by the text property's placeholder value as well, with the same replacement on
     * duplicate keys.
     */
    @Unique
    private Map<String, GeoCubeAccess> animorph$textCubes = new HashMap<>();

    @Override
    public GeoCubeAccess animorph$getPlaceholder(String placeholder) {
        return this.animorph$textPlaceholders.get(placeholder);
    }

    @Override
    public Map<String, GeoCubeAccess> animorph$getPlaceholders() {
        // Returns the live map, as does getAnimorph$textPlaceholders, so callers see and can
        // change the stored entries.
        return animorph$textPlaceholders;
    }

    @Override
    public Set<GeoCubeAccess> animorph$getPlaceholdersByGeoBone(String boneName) {
        // Each match is passed through animorph$copy before being collected; as a set, matches
        // equal to one another appear once.
        return animorph$textPlaceholders.values().stream().filter(geoCubeAccess -> geoCubeAccess.animorph$getBoneName().equals(boneName)).map(GeoCubeAccess::animorph$copy).collect(Collectors.toSet());
    }

    @Override
    public void animorph$putPlaceholder(String placeholder, GeoCubeAccess cube) {
        this.animorph$textPlaceholders.put(placeholder, cube);
    }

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
        // Unlike the placeholder lookup, this returns the stored cube instances themselves.
        return animorph$textCubes.values().stream().filter(geoCubeAccess -> geoCubeAccess.animorph$getBoneName().equals(boneName)).collect(Collectors.toSet());
    }
}
