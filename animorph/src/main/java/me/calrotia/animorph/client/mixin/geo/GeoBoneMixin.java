/*
 * Attaches per-bone storage for a parsed polygon mesh, its texture dimensions and a PolyMeshVBO to
 * GeckoLib's GeoBone, exposed through GeoBonePolyMeshAccess. Only plain getters and setters live
 * here; callers of that interface fill and read the values.
 */
package me.calrotia.animorph.client.mixin.geo;

import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;
import me.calrotia.animorph.client.renderer.PolyMeshVBO;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.cache.object.GeoBone;

@Mixin(value = GeoBone.class, remap = false)
public abstract class GeoBoneMixin implements GeoBonePolyMeshAccess {

    @Unique
    @Nullable
    private ParsedPolyMesh animorph$polyMesh = null;

    /**
     * Width and height start at 64 and keep that value until animorph$setTextureDimensions is
     * called. That method sets both at once, and there is no separate setter for either.
     */
    @Unique
    private int animorph$textureWidth = 64;

    @Unique
    private int animorph$textureHeight = 64;

    /**
     * Null until a VBO is assigned. The setter also accepts null to drop it.
     */
    @Unique
    @Nullable
    private PolyMeshVBO animorph$vbo = null;

    @Override
    public @Nullable ParsedPolyMesh animorph$getPolyMesh() {
        return this.animorph$polyMesh;
    }

    @Override
    public void animorph$setPolyMesh(@Nullable ParsedPolyMesh polyMesh) {
        this.animorph$polyMesh = polyMesh;
    }

    @Override
    public int animorph$getTextureWidth() {
        return this.animorph$textureWidth;
    }

    @Override
    public int animorph$getTextureHeight() {
        return this.animorph$textureHeight;
    }

    @Override
    public void animorph$setTextureDimensions(int width, int height) {
        this.animorph$textureWidth = width;
        this.animorph$textureHeight = height;
    }

    @Override
    public @Nullable PolyMeshVBO animorph$getPolyMeshVBO() {
        return this.animorph$vbo;
    }

    @Override
    public void animorph$setPolyMeshVBO(@Nullable PolyMeshVBO vbo) {
        this.animorph$vbo = vbo;
    }
}
