/*
 * Tests that PolyMeshPreProcessor.process takes poly_mesh blocks out of Bedrock geometry JSON,
 * keyed by bone name. The result also carries the texture size and JSON equal to the input minus
 * those blocks. GeckoLib's Gson must still parse that cleaned JSON into a Model with every bone
 * kept.
 */
package me.calrotia.animorph.client.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter;

class PolyMeshPreProcessorTest {
    /**
     * The fox has a body bone with one cube and a child tail bone with a poly_mesh. The mesh has
     * four positions, one normal, four UVs and one quad. Each quad vertex is a [position, normal,
     * uv] index triple, taken in the order 0, 1, 3, 2.
     */
    private static final String GEOMETRY = """
            {
              "format_version": "1.12.0",
              "minecraft:geometry": [{
                "description": {"identifier": "geometry.fox", "texture_width": 64, "texture_height": 32},
                "bones": [
                  {"name": "body", "pivot": [0, 24, 0],
                   "cubes": [{"origin": [-4, 12, -2], "size": [8, 12, 4], "uv": [16, 16]}]},
                  {"name": "tail", "parent": "body", "pivot": [0, 12, 2],
                   "poly_mesh": {
                     "normalized_uvs": true,
                     "positions": [[0, 12, 2], [1, 12, 2], [0, 13, 6], [1, 13, 6]],
                     "normals": [[0, 1, 0]],
                     "uvs": [[0, 0], [1, 0], [0, 1], [1, 1]],
                     "polys": [[[0, 0, 0], [1, 0, 1], [3, 0, 3], [2, 0, 2]]]
                   }}
                ]
              }]
            }""";

    @Test
    void takesPolyMeshesOutAndLeavesTheRestOfTheGeometry() {
        PolyMeshPreProcessor.Result result = PolyMeshPreProcessor.process(GEOMETRY);

        assertEquals(64, result.textureWidth());
        assertEquals(32, result.textureHeight());
        ParsedPolyMesh tail = result.polyMeshes().get("tail");
        // The four positions and the single quad come back as parsed, not merged or split.
        assertEquals(4, tail.positions().size());
        assertEquals(1, tail.polys().size());
        assertTrue(tail.normalizedUvs());
        // The mesh gives only positions, normals, UVs and polys, and reads as not skinned.
        assertFalse(tail.isSkinned());

        JsonObject expected = JsonParser.parseString(GEOMETRY).getAsJsonObject();
        // The expected JSON drops poly_mesh from bone 1, the tail. The description, the body cube
        // and the tail's name, parent and pivot must therefore all survive unchanged.
        expected.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones").get(1).getAsJsonObject().remove("poly_mesh");
        assertEquals(expected, result.cleanedJson());

        Model model = KeyFramesAdapter.GEO_GSON.fromJson(result.cleanedJson(), Model.class);
        // Both bones remain, so the tail is still a bone in the hierarchy after losing its mesh.
        assertEquals(2, model.minecraftGeometry()[0].bones().length);
    }

    @Test
    void geometryWithoutPolyMeshesPassesThrough() {
        String plain = "{\"format_version\": \"1.12.0\", \"minecraft:geometry\": [{\"bones\": [{\"name\": \"head\"}]}]}";
        PolyMeshPreProcessor.Result result = PolyMeshPreProcessor.process(plain);
        assertTrue(result.polyMeshes().isEmpty());
        // Without a description block, the texture width reads as 0.
        assertEquals(0, result.textureWidth());
        // The JSON comes back equal to the input when there is nothing to remove.
        assertEquals(JsonParser.parseString(plain), result.cleanedJson());
    }
}
