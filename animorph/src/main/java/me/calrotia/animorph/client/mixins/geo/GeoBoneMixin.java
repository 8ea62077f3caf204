/*
 * Attaches an optional parsed poly mesh and texture dimensions to each GeckoLib GeoBone through
 * added fields and accessors. The mesh stays null until set, and the texture size reads 64 by 64
 * until animorph$setTextureDimensions supplies both values together.
 */
package me.calrotia.animorph.client.mixins.geo;

import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Custom mixin to add the polyMesh to the GeoBone class
 */
@Mixin(value = GeoBone.class, remap = false)
public abstract class GeoBoneMixin implements GeoBonePolyMeshAccess {
    @Unique
    private ParsedPolyMesh animorph$polyMesh = null; // Custom field

    /**
     * 64 is only the default; callers that know the real texture size must set it, or readers get
     * 64 for both width and height.
     */
    @Unique
    private int animorph$textureWidth = 64;

    @Unique
    private int animorph$textureHeight = 64;

    @Nullable
    @Override
    public ParsedPolyMesh animorph$getPolyMesh() {
        return animorph$polyMesh;
    }

    @Override
    public void animorph$setPolyMesh(@Nullable ParsedPolyMesh polyMesh) {
        animorph$polyMesh = polyMesh;
    }

    @Override
    public int animorph$getTextureWidth() {
        return animorph$textureWidth;
    }

    @Override
    public int animorph$getTextureHeight() {
        return animorph$textureHeight;
    }

    @Override
    public void animorph$setTextureDimensions(int textureWidth, int textureHeight) {
        animorph$textureWidth = textureWidth;
        animorph$textureHeight = textureHeight;
    }
}
