/*
 * Adds a TextCubeProperty and an owning bone name to each GeckoLib GeoCube, plus a way to
 * duplicate a cube together with those extras. The shadowed final fields mirror the cube's private
 * constructor arguments so animorph$copy can build a new GeoCube from them.
 */
package me.calrotia.animorph.client.mixins.geo;

import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.geo.TextCubeProperty;

import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;

/**
 * Custom mixin to add the text cube property to the GeoCube
 */
@Mixin(value = GeoCube.class, remap = false)
public abstract class GeoCubeMixin implements GeoCubeAccess {
    @Shadow
    @Final
    private GeoQuad[] quads;

    @Shadow
    @Final
    private class_243 pivot;

    @Shadow
    @Final
    private class_243 rotation;

    @Shadow
    @Final
    private class_243 size;

    @Shadow
    @Final
    private double inflate;

    @Shadow
    @Final
    private boolean mirror;

    @Unique
    private TextCubeProperty animorph$textCubeProperty = null;

    @Unique
    private String boneName;

    @Override
    public void animorph$setTextCubeProperty(TextCubeProperty textCubeProperty) {
        animorph$textCubeProperty = textCubeProperty;
    }

    @Override
    public TextCubeProperty animorph$getTextCubeProperty() {
        return animorph$textCubeProperty;
    }

    @Override
    public String animorph$getBoneName() {
        return boneName;
    }

    @Override
    public void animorph$setBoneName(String boneName) {
        this.boneName = boneName;
    }

    @Override
    public GeoCubeAccess animorph$copy() {
        GeoCube copy = new GeoCube(quads, pivot, rotation, size, inflate, mirror);
        // GeoCube implements GeoCubeAccess only through this mixin, so the new instance is checked
        // and used through that interface; the null return below is reached only if the check
        // fails.
        if (copy instanceof final GeoCubeAccess access) {
            // The new cube gets the result of the property's copy() rather than the same property
            // object; a null property stays null.
            access.animorph$setTextCubeProperty(animorph$getTextCubeProperty() != null ? animorph$getTextCubeProperty().copy() : null);
            access.animorph$setBoneName(animorph$getBoneName());
            return access;
        }

        return null;
    }

    @Override
    public GeoCube animorph$toGeoCube() {
        // The cast goes through Object because the compiler sees the mixin class as unrelated to
        // GeoCube; at runtime this object is the GeoCube.
        return (GeoCube) (Object) this;
    }
}
