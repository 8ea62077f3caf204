/*
 * Attaches an optional parsed polymesh, its texture size and an optional vertex buffer to a bone;
 * the mesh and buffer getters return null until something is set.
 */
package me.calrotia.animorph.client.interfaces;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;
import me.calrotia.animorph.client.renderer.PolyMeshVBO;

import org.jetbrains.annotations.Nullable;

/**
 * Duck-typing interface providing access to per-bone polymesh data.
 */
public interface GeoBonePolyMeshAccess {

    @Nullable
    ParsedPolyMesh animorph$getPolyMesh();

    void animorph$setPolyMesh(@Nullable ParsedPolyMesh polyMesh);

    int animorph$getTextureWidth();

    int animorph$getTextureHeight();

    /**
     * Width and height are always set together through this one call.
     */
    void animorph$setTextureDimensions(int width, int height);

    @Nullable
    PolyMeshVBO animorph$getPolyMeshVBO();

    void animorph$setPolyMeshVBO(@Nullable PolyMeshVBO vbo);
}
