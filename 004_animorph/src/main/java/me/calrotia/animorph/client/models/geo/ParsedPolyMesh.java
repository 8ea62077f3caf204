/*
 * Holds a parsed polygon mesh as lists of positions, normals and UVs, plus polygons stored as
 * index arrays. Normal and UV lookups return a default instead of failing on a bad index or a null
 * list. Position lookups have no such guard.
 */
package me.calrotia.animorph.client.models.geo;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector2f;
import org.joml.Vector3f;

public record ParsedPolyMesh(boolean normalizedUvs, List<Vector3f> positions, List<Vector3f> normals,
                             List<Vector2f> uvs, List<int[][]> polys,
                             Map<int[][], List<int[][]>> triangleCache) {
    public ParsedPolyMesh(boolean normalizedUvs, List<Vector3f> positions, List<Vector3f> normals, List<Vector2f> uvs,
                          List<int[][]> polys) {
        // An IdentityHashMap keys entries by array instance, because arrays compare by identity
        // anyway. Two polygons with equal indices still get separate cache entries.
        this(normalizedUvs, positions, normals, uvs, polys, new IdentityHashMap<>());
    }

    public Vector3f getPosition(int index) {
        return positions.get(index);
    }

    public Vector3f getNormal(int index) {
        // A negative or out-of-range index, or a null list, yields a new (0, 1, 0) vector.
        if (index < 0 || normals == null || index >= normals.size()) {
            return new Vector3f(0.0F, 1.0F, 0.0F);
        }
        return normals.get(index);
    }

    public Vector2f getUV(int index) {
        if (index < 0 || uvs == null || index >= uvs.size()) {
            return new Vector2f(0.0F, 0.0F);
        }
        return uvs.get(index);
    }

    public Vector2f getNormalizedUV(int index, int textureWidth, int textureHeight) {
        Vector2f uv = getUV(index);
        // Pixel UVs are divided by the texture size, so u = 32 on a 64-wide texture gives 0.5. A
        // zero size gives Infinity or NaN.
        float u = normalizedUvs ? uv.x : (uv.x / textureWidth);
        float v = normalizedUvs ? uv.y : (uv.y / textureHeight);
        // V is flipped, so 0.25 becomes 0.75.
        v = 1.0F - v;
        return new Vector2f(u, v);
    }
}
