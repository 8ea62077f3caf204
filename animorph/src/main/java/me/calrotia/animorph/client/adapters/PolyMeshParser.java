/*
 * Parses a poly_mesh JSON object into a ParsedPolyMesh, or prints the error and returns null when
 * input is missing, incomplete or malformed. parse reads the vertex attribute arrays and polygon
 * list through the helpers. It then checks that positions and polys are non-empty and that joints
 * and weights come together and match the position count. The outer catch takes every exception
 * thrown inside, including its own IllegalArgumentExceptions, so callers see only a ParsedPolyMesh
 * or null.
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

public class PolyMeshParser {

	@Nullable
	public static ParsedPolyMesh parse(JsonObject json) {
		if (json == null) return null;

		try {
			// Only a literal true for normalized_uvs sets the flag; a missing field means false.
			boolean normalizedUvs = json.has("normalized_uvs") && json.get("normalized_uvs").getAsBoolean();
			List<Vector3f> positions = parseVector3(json.has("positions") ? json.get("positions") : null);
			// Normals and uvs are optional and may stay null; unlike joints and weights, their
			// lengths are not compared with positions.
			List<Vector3f> normals = parseVector3(json.has("normals") ? json.get("normals") : null);
			List<Vector2f> uvs = parseVector2(json.has("uvs") ? json.get("uvs") : null);
			List<int[][]> polys = parsePolys(json.has("polys") ? json.getAsJsonArray("polys") : null);

			// An empty polys list also lands here when every polygon was dropped for having fewer
			// than three vertices.
			if (positions == null || positions.isEmpty() || polys == null || polys.isEmpty()) {
				System.err.println("poly_mesh missing positions or polys");
				return null;
			}

			boolean hasJoints = json.has("joints");
			boolean hasWeights = json.has("weights");
			// A mesh with only one of the two fields is rejected; with neither, it is unskinned
			// and built by the five-argument constructor.
			if (hasJoints != hasWeights) {
				throw new IllegalArgumentException(
					"poly_mesh has '" + (hasJoints ? "joints" : "weights") + "' but is missing '"
						+ (hasJoints ? "weights" : "joints") + "' — both fields are required together"
				);
			}
			if (hasJoints) {
				List<String[]> jointNames = parseJoints(json.getAsJsonArray("joints"));
				List<float[]> weights = parseWeights(json.getAsJsonArray("weights"));
				if (jointNames != null && weights != null) {
					// Joints and weights are per vertex, so each needs one entry per position; for
					// example, 8 positions with 7 joint entries is rejected.
					if (jointNames.size() != positions.size()) {
						throw new IllegalArgumentException(
							"poly_mesh joints count (" + jointNames.size() + ") does not match positions count (" + positions.size() + ")"
						);
					}
					if (weights.size() != positions.size()) {
						throw new IllegalArgumentException(
							"poly_mesh weights count (" + weights.size() + ") does not match positions count (" + positions.size() + ")"
						);
					}
					return new ParsedPolyMesh(normalizedUvs, positions, normals, uvs, polys, jointNames, weights);
				}
				throw new IllegalArgumentException("poly_mesh joints or weights array is malformed");
			}

			return new ParsedPolyMesh(normalizedUvs, positions, normals, uvs, polys);

		} catch (Exception e) {
			System.err.println("Error parsing poly_mesh: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	private static List<Vector3f> parseVector3(JsonElement element) {
		// Accepts either nested triples, [[x,y,z],...], or a flat list [x,y,z,x,y,z,...]; the
		// first element alone decides which, so mixing the two forms can throw, and the exception
		// reaches parse.
		if (element == null || !element.isJsonArray()) return null;
		JsonArray array = element.getAsJsonArray();
		if (array.isEmpty()) return new ArrayList<>();

		JsonElement first = array.get(0);
		if (first.isJsonArray()) {
			List<Vector3f> result = new ArrayList<>(array.size());
			for (JsonElement elem : array) {
				JsonArray vec = elem.getAsJsonArray();
				result.add(new Vector3f(vec.get(0).getAsFloat(), vec.get(1).getAsFloat(), vec.get(2).getAsFloat()));
			}
			return result;
		}

		if (first.isJsonPrimitive() && first.getAsJsonPrimitive().isNumber()) {
			// The flat form uses integer division, so trailing numbers that do not fill a vector
			// are dropped: 7 numbers give 2 vectors.
			int count = array.size() / 3;
			List<Vector3f> result = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				result.add(new Vector3f(array.get(i * 3).getAsFloat(), array.get(i * 3 + 1).getAsFloat(), array.get(i * 3 + 2).getAsFloat()));
			}
			return result;
		}
		return null;
	}

	@Nullable
	private static List<Vector2f> parseVector2(JsonElement element) {
		if (element == null || !element.isJsonArray()) return null;
		JsonArray array = element.getAsJsonArray();
		if (array.isEmpty()) return new ArrayList<>();

		JsonElement first = array.get(0);
		if (first.isJsonArray()) {
			List<Vector2f> result = new ArrayList<>(array.size());
			for (JsonElement elem : array) {
				JsonArray vec = elem.getAsJsonArray();
				result.add(new Vector2f(vec.get(0).getAsFloat(), vec.get(1).getAsFloat()));
			}
			return result;
		}

		if (first.isJsonPrimitive() && first.getAsJsonPrimitive().isNumber()) {
			// Same rule in pairs: 5 numbers give 2 vectors and the last number is ignored.
			int count = array.size() / 2;
			List<Vector2f> result = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				result.add(new Vector2f(array.get(i * 2).getAsFloat(), array.get(i * 2 + 1).getAsFloat()));
			}
			return result;
		}
		return null;
	}

	@Nullable
	private static List<String[]> parseJoints(JsonArray array) {
		if (array == null) return null;

		List<String[]> result = new ArrayList<>(array.size());
		for (JsonElement elem : array) {
			JsonArray entry = elem.getAsJsonArray();
			// Each vertex gets exactly four joint names: shorter entries are padded with empty
			// strings and names past the fourth are ignored.
			String[] names = new String[4];
			for (int i = 0; i < 4; i++) {
				names[i] = i < entry.size() ? entry.get(i).getAsString() : "";
			}
			result.add(names);
		}
		return result;
	}

	@Nullable
	private static List<float[]> parseWeights(JsonArray array) {
		if (array == null) return null;

		List<float[]> result = new ArrayList<>(array.size());
		for (JsonElement elem : array) {
			JsonArray entry = elem.getAsJsonArray();
			// Padded like joints but with 0.0f, so [0.7, 0.3] becomes [0.7, 0.3, 0, 0]; weights
			// are not normalized here.
			float[] w = new float[4];
			for (int i = 0; i < 4; i++) {
				w[i] = i < entry.size() ? entry.get(i).getAsFloat() : 0.0f;
			}
			result.add(w);
		}
		return result;
	}

	@Nullable
	private static List<int[][]> parsePolys(JsonArray array) {
		if (array == null) return null;

		List<int[][]> result = new ArrayList<>(array.size());
		for (JsonElement polyElement : array) {
			JsonArray poly = polyElement.getAsJsonArray();
			int vertexCount = poly.size();
			if (vertexCount < 3) continue;  // skip degenerate polys

			// Each vertex keeps three integer indices; only the first is required, and a missing
			// second or third defaults to 0, so [4] becomes [4, 0, 0].
			int[][] vertices = new int[vertexCount][3];
			for (int i = 0; i < vertexCount; i++) {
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
