/*
 * Immutable mesh data parsed from polygon geometry: positions, optional normals and UVs, polygon
 * index tuples, and optional skinning joint names and weights. Accessors supply fallbacks so that
 * rendering code can read normals and UVs by index without bounds checks. getNormalizedUV converts
 * pixel or already-normalized UVs into flipped-V texture space.
 */
package me.calrotia.animorph.client.models.geo;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The convenience constructors create triangleCache as an IdentityHashMap, so entries are found
 * only by the exact polygon array instance, not by equal contents.
 */
public record ParsedPolyMesh(boolean normalizedUvs, List<Vector3f> positions, List<Vector3f> normals, List<Vector2f> uvs,
                             List<int[][]> polys, @Nullable List<String[]> jointNames, @Nullable List<float[]> weights,
                             Map<int[][], List<int[][]>> triangleCache) {

    public ParsedPolyMesh(boolean normalizedUvs, List<Vector3f> positions, List<Vector3f> normals, List<Vector2f> uvs, List<int[][]> polys) {
        this(normalizedUvs, positions, normals, uvs, polys, null, null, new IdentityHashMap<>());
    }

    public ParsedPolyMesh(boolean normalizedUvs, List<Vector3f> positions, List<Vector3f> normals, List<Vector2f> uvs, List<int[][]> polys, @Nullable List<String[]> jointNames, @Nullable List<float[]> weights) {
        this(normalizedUvs, positions, normals, uvs, polys, jointNames, weights, new IdentityHashMap<>());
    }


    /**
     * Skinning needs both lists; if either one is null, the mesh counts as unskinned.
     */
    public boolean isSkinned() {
        return jointNames != null && weights != null;
    }

    public Vector3f getPosition(int index) {
        return positions.get(index);
    }

    public Vector3f getNormal(int index) {
        // An out-of-range or missing normal falls back to a fresh up vector (0, 1, 0).
        return index >= 0 && normals != null && index < normals.size() ? normals.get(index) : new Vector3f(0, 1, 0);
    }

    public Vector2f getUV(int index) {
        return index >= 0 && uvs != null && index < uvs.size() ? uvs.get(index) : new Vector2f(0, 0);
    }

    /**
     * Example: pixel UV (32, 16) on a 64x64 texture gives u 0.5, v 0.25, flipped to 0.75. A
     * missing UV (0, 0) becomes (0, 1).
     */
    public Vector2f getNormalizedUV(int index, int textureWidth, int textureHeight) {
        Vector2f uv = getUV(index);
        float u = 0f, v = 0f;
        if (normalizedUvs) {
            u = uv.x;
            v = uv.y;
        } else {
            u = uv.x / textureWidth;
            v = uv.y / textureHeight;
        }
        v = 1 - v;
        return new Vector2f(u, v);
    }

    @Nullable
    @Override
    public List<String[]> jointNames() {
        return jointNames;
    }

    @Nullable
    @Override
    public List<float[]> weights() {
        return weights;
    }
}
