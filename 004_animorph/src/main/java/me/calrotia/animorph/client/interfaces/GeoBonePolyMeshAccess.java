/*
 * Attaches an optional ParsedPolyMesh plus a texture width and height to the implementing object;
 * width and height are set together in one call but read separately.
 */
package me.calrotia.animorph.client.interfaces;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import org.jetbrains.annotations.Nullable;

public interface GeoBonePolyMeshAccess {
    @Nullable
    ParsedPolyMesh animorph$getPolyMesh();
    void animorph$setPolyMesh(@Nullable ParsedPolyMesh polyMesh);
    int animorph$getTextureWidth();
    int animorph$getTextureHeight();
    void animorph$setTextureDimensions(int width, int height);
}
