/*
 * Draws a parsed polygon mesh into a vertex buffer. It splits each polygon of three or more
 * corners into a fan of triangles and sends every triangle twice, once in each winding, with
 * culling switched off around the loop. render reads the position, normal and UV index triple of
 * each corner and passes it to submitVertex, which scales the position, converts the UV with the
 * given texture size, transforms the normal and writes one vertex. Two statics shared by every
 * caller drive logging: a one-time dump of mesh statistics, and a line per call for the first 50
 * calls.
 */
package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class PolyMeshRenderer {

    /**
     * Positions are divided by 16, so a corner at x = 8 is written at x = 0.5.
     */
    private static final float SCALE = 1.0f / 16.0f;

    /**
     * Set once the first non-empty mesh has been dumped; it is never reset, so the dump happens
     * once per run.
     */
    private static boolean debugPrinted = false;
    /**
     * Counts calls that pass the empty-mesh check and keeps counting after 50; only the log line
     * is capped.
     */
    private static int polyMeshCount = 0;

    /**
     * One scratch vector per thread lets submitVertex transform normals without a new allocation
     * per vertex; each call overwrites its contents.
     */
    private static final ThreadLocal<Vector3f> TMP_NORMAL = ThreadLocal.withInitial(Vector3f::new);

    public static void render(
            class_4587 matrices,
            ParsedPolyMesh polyMesh,
            class_4588 buffer,
            int light,
            int overlay,
            int color,
            int textureWidth,
            int textureHeight
    ) {
        // Returns before the matrix push and the cull change, so an empty or null mesh leaves no
        // state to undo.
        if (polyMesh == null || polyMesh.polys() == null || polyMesh.polys().isEmpty()) {
            return;
        }

        if (!debugPrinted) {
            System.out.println("[PolyMesh Debug] positions: " + polyMesh.positions().size());
            System.out.println("[PolyMesh Debug] normals: " + (polyMesh.normals() != null ? polyMesh.normals().size() : "null"));
            System.out.println("[PolyMesh Debug] uvs: " + (polyMesh.uvs() != null ? polyMesh.uvs().size() : "null"));
            System.out.println("[PolyMesh Debug] polys: " + polyMesh.polys().size());
            System.out.println("[PolyMesh Debug] normalizedUvs: " + polyMesh.normalizedUvs());
            System.out.println("[PolyMesh Debug] textureSize: " + textureWidth + "x" + textureHeight);
            
            if (polyMesh.uvs() != null) {
                // Prints at most the first five UVs, fewer if the list is shorter.
                for (int i = 0; i < Math.min(5, polyMesh.uvs().size()); i++) {
                    Vector2f uv = polyMesh.uvs().get(i);
                    System.out.println("[PolyMesh Debug] UV[" + i + "]: " + uv.x + ", " + uv.y);
                }
            }
            
            if (!polyMesh.polys().isEmpty()) {
                int[][] firstPoly = polyMesh.polys().get(0);
                System.out.println("[PolyMesh Debug] First poly vertices: " + firstPoly.length);
                for (int i = 0; i < firstPoly.length; i++) {
                    // Each corner is an int[] holding the position index at [0], the normal index
                    // at [1] and the UV index at [2].
                    System.out.println("[PolyMesh Debug]   vertex[" + i + "]: posIdx=" + 
                        firstPoly[i][0] + ", normIdx=" + firstPoly[i][1] + ", uvIdx=" + firstPoly[i][2]);
                }
            }
            debugPrinted = true;
        }

        polyMeshCount++;
        if (polyMeshCount <= 50) {
            System.out.println("[PolyMesh] Rendering poly_mesh #" + polyMeshCount + " with " + polyMesh.polys().size() + " polys");
        }

        // This push is balanced by the pop at the end, and entry and positionMatrix are read once
        // and shared by every vertex of the mesh.
        matrices.method_22903();
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();

        // The packed int is split as ARGB with each byte masked before scaling, so the sign shift
        // of >> cannot leak in: 0x80FF0000 gives alpha 128/255 ≈ 0.50, red 1.0, green 0, blue 0,
        // and -1 gives 1.0 for all four.
        float alpha = ((color >> 24) & 0xFF) / 255.0f;
        float red = ((color >> 16) & 0xFF) / 255.0f;
        float green = ((color >> 8) & 0xFF) / 255.0f;
        float blue = (color & 0xFF) / 255.0f;

        // Culling stays off for the whole mesh and is switched back on after the loop.
        RenderSystem.disableCull();

        for (int[][] poly : polyMesh.polys()) {
            // Polygons with fewer than three corners would form no triangle and are skipped.
            if (poly.length < 3) continue;

            // Corner 0 is shared by every triangle, so n corners give n − 2 triangles. A quad
            // gives (0,1,2) and (0,2,3), and each is sent twice, for 12 vertices.
            int[] v0 = poly[0];

            // Fan triangulation, each triangle emitted in both windings
            for (int i = 1; i < poly.length - 1; i++) {
                int[] v1 = poly[i];
                int[] v2 = poly[i + 1];

                submitVertex(polyMesh, v0, positionMatrix, entry, buffer, light, overlay, red, green, blue, alpha, textureWidth, textureHeight);
                submitVertex(polyMesh, v1, positionMatrix, entry, buffer, light, overlay, red, green, blue, alpha, textureWidth, textureHeight);
                submitVertex(polyMesh, v2, positionMatrix, entry, buffer, light, overlay, red, green, blue, alpha, textureWidth, textureHeight);

                // Same three corners with v1 and v2 swapped, giving the reverse winding.
                submitVertex(polyMesh, v0, positionMatrix, entry, buffer, light, overlay, red, green, blue, alpha, textureWidth, textureHeight);
                submitVertex(polyMesh, v2, positionMatrix, entry, buffer, light, overlay, red, green, blue, alpha, textureWidth, textureHeight);
                submitVertex(polyMesh, v1, positionMatrix, entry, buffer, light, overlay, red, green, blue, alpha, textureWidth, textureHeight);
            }
        }

        RenderSystem.enableCull();
        matrices.method_22909();
    }

    /**
     * Takes the cross product of the edges pos0→pos1 and pos0→pos2, which points along the
     * winding's front face, and tests it against the stored normal of corner 0. A negative dot
     * product means the winding faces away from that normal.
     */
    private static boolean needsFlip(int[] v0, int[] v1, int[] v2, ParsedPolyMesh mesh) {
        Vector3f pos0 = mesh.getPosition(v0[0]);
        Vector3f pos1 = mesh.getPosition(v1[0]);
        Vector3f pos2 = mesh.getPosition(v2[0]);

        Vector3f faceNormal = new Vector3f(pos1).sub(pos0).cross(new Vector3f(pos2).sub(pos0));
        Vector3f normal = mesh.getNormal(v0[1]);

        return faceNormal.dot(normal) < 0;
    }

    private static void submitVertex(
            ParsedPolyMesh mesh,
            int[] vertexIndices,
            Matrix4f positionMatrix,
            class_4587.class_4665 entry,
            class_4588 buffer,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha,
            int textureWidth,
            int textureHeight
    ) {
        // The corner's triple is unpacked in the same position, normal, UV order that render's
        // debug dump prints.
        int posIdx = vertexIndices[0];
        int normIdx = vertexIndices[1];
        int uvIdx = vertexIndices[2];

        Vector3f pos = mesh.getPosition(posIdx);
        float x = pos.x * SCALE;
        float y = pos.y * SCALE;
        float z = pos.z * SCALE;

        Vector3f normal = mesh.getNormal(normIdx);

        // The conversion of the UV index into texture space happens inside the mesh, using the
        // width and height passed down from render.
        Vector2f uv = mesh.getNormalizedUV(uvIdx, textureWidth, textureHeight);
        float u = uv.x;
        float v = uv.y;

        // The normal is copied into the scratch vector first, so the multiply changes only the
        // copy and not the vector held by the mesh.
        Vector3f transformedNormal = TMP_NORMAL.get().set(normal);
        transformedNormal.mul(entry.method_23762());

        // The position is written through positionMatrix. Color, UV, overlay, light and the
        // transformed normal follow in a single chained call.
        buffer.method_22918(positionMatrix, x, y, z)
            .method_22915(red, green, blue, alpha)
            .method_22913(u, v)
            .method_22922(overlay)
            .method_60803(light)
            .method_22914(transformedNormal.x, transformedNormal.y, transformedNormal.z);
    }

}
