package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Renderer for OBJ-style polygon meshes.
 * Handles triangulation of polygon faces.
 *
 * PolyMesh positions are in block units (0-16), so they are divided
 * by 16 to convert to renderer coordinates.
 */
public class PolyMeshRenderer {

    // Scale factor: PolyMesh vertices are in block units (0-16), renderer uses /16
    private static final float SCALE = 0.0625f; // 1/16

    // Debug flag to print mesh info once
    private static boolean debugPrinted = false;
    /**
     * Counts every render call, but only the first 50 are logged.
     */
    private static int polyMeshCount = 0;

    /**
     * A scratch vector reused for every vertex to avoid one allocation per vertex. Each thread
     * gets its own copy.
     */
    private static final ThreadLocal<Vector3f> TMP_NORMAL = ThreadLocal.withInitial(Vector3f::new);

    /**
     * Renders a polygon mesh with the specified texture dimensions for UV calculation.
     * Triangulates convex polygons using fan triangulation and emits each
     * triangle in both windings.
     *
     * @param matrices      The pose stack
     * @param polyMesh      The polygon mesh data
     * @param buffer        The vertex consumer
     * @param light         Light level
     * @param overlay       Overlay level
     * @param color         ARGB color tint
     * @param textureWidth  Texture width for UV normalization
     * @param textureHeight Texture height for UV normalization
     */
    public static void render(PoseStack matrices, ParsedPolyMesh polyMesh,
            VertexConsumer buffer, int light, int overlay,
            int color, int textureWidth, int textureHeight) {
        // Returns before pushPose, so the pose stack is left untouched for empty or missing
        // meshes.
        if (polyMesh == null || polyMesh.polys() == null || polyMesh.polys().isEmpty()) {
            return;
        }

        // Prints details only for the first non-empty mesh rendered. The flag is never reset.
        if (!debugPrinted) {
            System.out.println("[PolyMesh Debug] positions: " + polyMesh.positions().size());
            System.out.println("[PolyMesh Debug] normals: " + (polyMesh.normals() != null ? polyMesh.normals().size() : "null"));
            System.out.println("[PolyMesh Debug] uvs: " + (polyMesh.uvs() != null ? polyMesh.uvs().size() : "null"));
            System.out.println("[PolyMesh Debug] polys: " + polyMesh.polys().size());
            System.out.println("[PolyMesh Debug] normalizedUvs: " + polyMesh.normalizedUvs());
            System.out.println("[PolyMesh Debug] textureSize: " + textureWidth + "x" + textureHeight);
            if (polyMesh.uvs() != null) {
                for (int i = 0; i < Math.min(5, polyMesh.uvs().size()); i++) {
                    Vector2f uv = polyMesh.uvs().get(i);
                    System.out.println("[PolyMesh Debug] UV[" + i + "]: " + uv.x + ", " + uv.y);
                }
            }
            // Debug first poly
            if (!polyMesh.polys().isEmpty()) {
                int[][] firstPoly = polyMesh.polys().get(0);
                System.out.println("[PolyMesh Debug] First poly vertices: " + firstPoly.length);
                for (int i = 0; i < firstPoly.length; i++) {
                    System.out.println("[PolyMesh Debug]   vertex[" + i + "]: posIdx=" + firstPoly[i][0]
                            + ", normIdx=" + firstPoly[i][1] + ", uvIdx=" + firstPoly[i][2]);
                }
            }
            debugPrinted = true;
        }

        polyMeshCount++;
        if (polyMeshCount <= 50) {
            System.out.println("[PolyMesh] Rendering poly_mesh #" + polyMeshCount + " with "
                    + polyMesh.polys().size() + " polys");
        }

        matrices.pushPose();
        PoseStack.Pose entry = matrices.last();
        Matrix4f positionMatrix = entry.pose();

        // Same ARGB unpacking as the global queue: 0xFF808080 gives alpha 1.0 and a mid-grey of
        // ≈0.502 per channel.
        float alpha = ((color >> 24) & 0xFF) / 255f;
        float red = ((color >> 16) & 0xFF) / 255f;
        float green = ((color >> 8) & 0xFF) / 255f;
        float blue = (color & 0xFF) / 255f;

        // Disable backface culling to render single-sided quads from both sides
        RenderSystem.disableCull();

        // Render all polygons using fan triangulation, each triangle in both windings
        for (int[][] poly : polyMesh.polys()) {
            // Polygons with fewer than three corners form no triangle and are skipped.
            if (poly.length < 3)
                continue;

            int[] v0 = poly[0];
            // Fans out from corner 0: an n-gon yields n − 2 triangles, each sent as 6 vertices. A
            // quad gives 2 triangles and 12 vertices.
            for (int i = 1; i < poly.length - 1; i++) {
                int[] v1 = poly[i];
                int[] v2 = poly[i + 1];

                submitVertex(polyMesh, v0, positionMatrix, entry, buffer,
                        light, overlay, red, green, blue, alpha,
                        textureWidth, textureHeight);
                submitVertex(polyMesh, v1, positionMatrix, entry, buffer,
                        light, overlay, red, green, blue, alpha,
                        textureWidth, textureHeight);
                submitVertex(polyMesh, v2, positionMatrix, entry, buffer,
                        light, overlay, red, green, blue, alpha,
                        textureWidth, textureHeight);
                // This second copy swaps v1 and v2 to give the reverse winding, so the face shows
                // from both sides even if culling is active when the buffer is drawn. Both copies
                // carry the same normal.
                submitVertex(polyMesh, v0, positionMatrix, entry, buffer,
                        light, overlay, red, green, blue, alpha,
                        textureWidth, textureHeight);
                submitVertex(polyMesh, v2, positionMatrix, entry, buffer,
                        light, overlay, red, green, blue, alpha,
                        textureWidth, textureHeight);
                submitVertex(polyMesh, v1, positionMatrix, entry, buffer,
                        light, overlay, red, green, blue, alpha,
                        textureWidth, textureHeight);
            }
        }

        // Culling is turned back on regardless of its state before this call.
        RenderSystem.enableCull();
        matrices.popPose();
    }

    /**
     * Check if the geometric normal from the vertex positions is inconsistent
     * with the stored normal (i.e., winding is backwards).
     * Uses cross product of the first three vertices for performance.
     */
    private static boolean needsFlip(int[] v0, int[] v1, int[] v2, ParsedPolyMesh mesh) {
        Vector3f p0 = mesh.getPosition(v0[0]);
        Vector3f p1 = mesh.getPosition(v1[0]);
        Vector3f p2 = mesh.getPosition(v2[0]);

        Vector3f edge1 = new Vector3f(p1).sub(p0);
        Vector3f edge2 = new Vector3f(p2).sub(p0);
        Vector3f faceNormal = new Vector3f(edge1).cross(edge2);

        Vector3f n = mesh.getNormal(v0[1]);
        return faceNormal.dot(n) < 0;
    }

    /**
     * Submits a single vertex to the buffer.
     */
    private static void submitVertex(ParsedPolyMesh mesh, int[] vertexIndices,
            Matrix4f positionMatrix, PoseStack.Pose entry,
            VertexConsumer buffer,
            int light, int overlay,
            float red, float green, float blue, float alpha,
            int textureWidth, int textureHeight) {
        // Each polygon corner is a triple of indices: position, normal, UV.
        int posIdx = vertexIndices[0];
        int normIdx = vertexIndices[1];
        int uvIdx = vertexIndices[2];

        // Get position (scale from 0-16 to 0-1 range for renderer)
        Vector3f pos = mesh.getPosition(posIdx);
        // Example: a vertex at 8 block units becomes 0.5.
        float x = pos.x * SCALE;
        float y = pos.y * SCALE;
        float z = pos.z * SCALE;

        // Get normal
        Vector3f normal = mesh.getNormal(normIdx);

        // Get UV normalized against the full texture dimensions
        Vector2f uv = mesh.getNormalizedUV(uvIdx, textureWidth, textureHeight);
        float u = uv.x;
        float v = uv.y;

        // Transform normal by the pose matrix's normal matrix
        Vector3f n = TMP_NORMAL.get().set(normal);
        // Normals use the pose's normal matrix rather than the position matrix, so non-uniform
        // scale keeps them perpendicular to the surface.
        n.mul(entry.normal());

        // Submit vertex with full lighting info
        buffer.addVertex(positionMatrix, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(n.x, n.y, n.z);
    }
}
