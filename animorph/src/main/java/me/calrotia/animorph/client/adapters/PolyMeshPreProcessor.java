package me.calrotia.animorph.client.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;

/**
 * Takes the Bedrock poly_mesh objects out of a geometry file so GeckoLib can bake it. The meshes
 * are parsed here and attached to the baked bones afterwards.
 */
public class PolyMeshPreProcessor {

	/**
	 * @param cleanedJson   the geometry file without any poly_mesh, otherwise exactly as it was
	 * @param polyMeshes    the parsed meshes by the name of the bone that declares them; a mesh
	 *                      PolyMeshParser rejects is left out
	 * @param textureWidth  description.texture_width of the first geometry, 0 when absent
	 * @param textureHeight description.texture_height of the first geometry, 0 when absent
	 */
	public record Result(JsonObject cleanedJson, Map<String, ParsedPolyMesh> polyMeshes, int textureWidth, int textureHeight) {
	}

	public static Result process(String geoJson) {
		JsonObject root = JsonParser.parseString(geoJson).getAsJsonObject();
		Map<String, ParsedPolyMesh> polyMeshes = new LinkedHashMap<>();
		int textureWidth = 0;
		int textureHeight = 0;

		// A file without geometries or bones is left to GeckoLib to accept or reject.
		JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
		if (geometries == null) {
			return new Result(root, polyMeshes, textureWidth, textureHeight);
		}

		// GeckoLib bakes the first geometry, so its texture size is the one the meshes' uvs use.
		if (!geometries.isEmpty()) {
			JsonObject description = geometries.get(0).getAsJsonObject().getAsJsonObject("description");
			if (description != null) {
				textureWidth = description.has("texture_width") ? description.get("texture_width").getAsInt() : 0;
				textureHeight = description.has("texture_height") ? description.get("texture_height").getAsInt() : 0;
			}
		}

		for (JsonElement geometry : geometries) {
			JsonArray bones = geometry.getAsJsonObject().getAsJsonArray("bones");
			if (bones == null) continue;

			for (JsonElement boneElement : bones) {
				JsonObject bone = boneElement.getAsJsonObject();
				// remove gives the poly_mesh it took out, or null when the bone has none.
				JsonElement polyMesh = bone.remove("poly_mesh");
				if (polyMesh == null || !polyMesh.isJsonObject()) continue;

				ParsedPolyMesh parsed = PolyMeshParser.parse(polyMesh.getAsJsonObject());
				// A later bone with the same name replaces the earlier one's mesh.
				if (parsed != null) polyMeshes.put(bone.get("name").getAsString(), parsed);
			}
		}

		return new Result(root, polyMeshes, textureWidth, textureHeight);
	}
}
