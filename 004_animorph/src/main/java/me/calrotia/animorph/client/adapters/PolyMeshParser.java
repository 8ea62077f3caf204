/*
 * Converts a poly_mesh JSON object into a ParsedPolyMesh of positions, normals, UVs and polygons.
 * Vector lists may be nested ([[x,y,z],...]) or flat ([x,y,z,x,y,z]), and the first element
 * decides which. Polygons are arrays of up to three-int vertex entries. parse reports problems on
 * stderr and returns null when positions or polys are absent or empty, or when any exception is
 * thrown. Normals and UVs can reach the result as null.
 */
package me.calrotia.animorph.client.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class PolyMeshParser
{
    @Nullable
    public static ParsedPolyMesh parse(JsonObject json)
    {
        if (json == null)
            return null;

        try
        {
            // normalized_uvs defaults to false when it is absent.
            boolean normalizedUvs = json.has("normalized_uvs") && json.get("normalized_uvs").getAsBoolean();
            List<Vector3f> positions = parseVector3(json.has("positions") ? json.get("positions") : null);
            List<Vector3f> normals = parseVector3(json.has("normals") ? json.get("normals") : null);
            List<Vector2f> uvs = parseVector2(json.has("uvs") ? json.get("uvs") : null);
            List<int[][]> polys = parsePolys(json.has("polys") ? json.getAsJsonArray("polys") : null);

            // Only positions and polys are required. An absent normals or uvs key passes a null
            // list on to ParsedPolyMesh. polys can also be empty when every polygon had fewer than
            // three vertices.
            if (positions == null || positions.isEmpty() || polys == null || polys.isEmpty())
            {
                System.err.println("poly_mesh missing positions or polys");
                return null;
            }

            return new ParsedPolyMesh(normalizedUvs, positions, normals, uvs, polys);
        }
        catch (Exception e)
        {
            System.err.println("Error parsing poly_mesh: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    private static List<Vector3f> parseVector3(JsonElement element)
    {
        if (element == null || !element.isJsonArray())
            return null;

        JsonArray array = element.getAsJsonArray();
        // An empty array yields an empty list rather than null. For positions, parse then rejects
        // it.
        if (array.isEmpty())
            return new ArrayList<>();

        // Check if it's nested format
        JsonElement first = array.get(0);
        // The format is chosen from element 0 alone. If a later element has the other shape,
        // getAsJsonArray or getAsFloat throws, and parse catches it.
        if (first.isJsonArray())
        {
            List<Vector3f> result = new ArrayList<>(array.size());
            for (JsonElement elem : array)
            {
                JsonArray vec = elem.getAsJsonArray();
                result.add(new Vector3f(
                    vec.get(0).getAsFloat(),
                    vec.get(1).getAsFloat(),
                    vec.get(2).getAsFloat()
                ));
            }
            return result;
        }
        // Check if it's flat format
        else if (first.isJsonPrimitive() && first.getAsJsonPrimitive().isNumber())
        {
            // Integer division drops an incomplete trailing group. For example, 7 numbers give 2
            // vectors and the last number is ignored.
            int count = array.size() / 3;
            List<Vector3f> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++)
            {
                result.add(new Vector3f(
                    array.get(i * 3).getAsFloat(),
                    array.get(i * 3 + 1).getAsFloat(),
                    array.get(i * 3 + 2).getAsFloat()
                ));
            }
            return result;
        }

        // If the first element is neither an array nor a number (an object or a string, say), the
        // result is null, just as when the key is absent.
        return null;
    }

    @Nullable
    private static List<Vector2f> parseVector2(JsonElement element)
    {
        if (element == null || !element.isJsonArray())
            return null;

        JsonArray array = element.getAsJsonArray();
        if (array.isEmpty())
            return new ArrayList<>();

        JsonElement first = array.get(0);
        if (first.isJsonArray())
        {
            List<Vector2f> result = new ArrayList<>(array.size());
            for (JsonElement elem : array)
            {
                JsonArray vec = elem.getAsJsonArray();
                result.add(new Vector2f(
                    vec.get(0).getAsFloat(),
                    vec.get(1).getAsFloat()
                ));
            }
            return result;
        }
        else if (first.isJsonPrimitive() && first.getAsJsonPrimitive().isNumber())
        {
            // The same truncation applies here. For example, 5 numbers give 2 UVs.
            int count = array.size() / 2;
            List<Vector2f> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++)
            {
                result.add(new Vector2f(
                    array.get(i * 2).getAsFloat(),
                    array.get(i * 2 + 1).getAsFloat()
                ));
            }
            return result;
        }

        return null;
    }

    @Nullable
    private static List<int[][]> parsePolys(JsonArray array)
    {
        // Only parse calls this, and it passes null only when "polys" is absent.
        if (array == null)
            return null;

        List<int[][]> result = new ArrayList<>(array.size());

        for (JsonElement polyElement : array)
        {
            JsonArray poly = polyElement.getAsJsonArray();
            int vertexCount = poly.size();

            // Lines and points with fewer than three vertices are dropped without a message.
            if (vertexCount < 3)
                continue;

            // Each vertex becomes three ints. A missing second or third value defaults to 0, so
            // [4] gives {4,0,0} and [4,1] gives {4,1,0}. Entries beyond the third are ignored.
            // Indices are not checked against the parsed lists.
            int[][] vertices = new int[vertexCount][3];
            for (int i = 0; i < vertexCount; i++)
            {
                JsonArray vertex = poly.get(i).getAsJsonArray();
                vertices[i][0] = vertex.get(0).getAsInt();
                vertices[i][1] = vertex.size() > 1 ? vertex.get(1).getAsInt() : 0;
                vertices[i][2] = vertex.size() > 2 ? vertex.get(2).getAsInt() : 0;
            }

            result.add(vertices);
        }

        return result;
    }
}
