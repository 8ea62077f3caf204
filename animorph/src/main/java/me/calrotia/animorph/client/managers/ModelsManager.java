package me.calrotia.animorph.client.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.adapters.PolyMeshPreProcessor;
import me.calrotia.animorph.client.cache.BoneLookupCache;
import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;
import me.calrotia.animorph.client.renderer.PolyMeshVBO;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.models.Equipment;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;

import net.minecraft.client.resources.PlayerSkin;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter;
import software.bernie.geckolib.loading.object.BakedModelFactory;
import software.bernie.geckolib.loading.object.GeometryTree;

/**
 * Owns baked Geckolib models and layers. Every replacement or removal of a baked model closes the
 * old model's poly-mesh VBOs and drops it from BoneLookupCache.
 */
public class ModelsManager {
    /**
     * Baked Geckolib models by their id.<br/>
     * Models also have their equipment models and their layer models with their equipment slot and their layer id appended :
     * <ul>
     *     <li>Layer models : "layerModel_layer"</li>
     *     <li>Equipment models : "equipmentModel_helmet" (note the lowercase)</li>
     * </ul>
     * For equipment models attached to specific armor items, use keys like:
     * "namespace:model_item_iron_chestplate_chestplate".
     */
    private final Map<String, BakedGeoModel> models;
    /**
     * Layers by their id
     */
    private final Map<String, ILayer> layers;
    /**
     * Holds the last ModelData passed to registerModel for each model id.
     */
    private final Map<String, ModelData> registeredModels = new HashMap<>();

    public ModelsManager() {
        this.models = new HashMap<>();
        this.layers = new HashMap<>();
    }

    public BakedGeoModel deserializeBakedModel(String modelObject) {
        // modelObject must not be null. Only the empty string returns null without parsing, and
        // this check sits outside the try.
        if (modelObject.isEmpty()) {
            return null;
        }

        try {
            PolyMeshPreProcessor.Result result = PolyMeshPreProcessor.process(modelObject);
            Model model = KeyFramesAdapter.GEO_GSON.fromJson(result.cleanedJson(), Model.class);
            if (model == null) {
                return null;
            }
            BakedGeoModel bakedModel = BakedModelFactory.DEFAULT_FACTORY.constructGeoModel(GeometryTree.fromModel(model));
            if (!result.polyMeshes().isEmpty()) {
                injectPolyMeshes(bakedModel, result.polyMeshes(),
                        result.textureWidth(), result.textureHeight());
            }
            // Prime each bone's snapshot with the post-injection state (poly_mesh assigned).
            primeInitialSnapshots(bakedModel);
            return bakedModel;
        } catch (Exception e) {
            AnimorphCommon.LOGGER.error("Error deserializing model", e);
            AnimorphCommon.LOGGER.warn("Model: {}", modelObject);
            return null;
        }
    }

    public void registerModel(String modelId, String content) {
        BakedGeoModel bakedModel = deserializeBakedModel(content);
        if (bakedModel != null) putModel(modelId, bakedModel);
    }

    public void registerModelInRegistry(ModelData modelData) {
        String modelId = modelData.modelId();
        String modelObject = modelData.modelContent();
        String slimModelObject = modelData.slimModelContent();
        Equipment equipment = modelData.equipment();
        boolean layer = modelData.modelProperty().isLayer();

        // Either variant may come back null. A null base or slim model leaves the previous
        // registration under its key in place.
        BakedGeoModel bakedModel = this.deserializeBakedModel(modelObject);
        BakedGeoModel slimBakedModel = this.deserializeBakedModel(slimModelObject);

        equipment.getModels().forEach((equipmentModel -> {
            // Example: model "fox" with a HELMET slot gives "fox_helmet". This key never gets the
            // "_layer" suffix.
            String layerEquipModelId = modelId + "_" + equipmentModel.type().name().toLowerCase();

            // Empty content removes the slot model and releases its buffers rather than storing an
            // empty model.
            if (equipmentModel.modelContent().isEmpty()) {
                BakedGeoModel removed = this.models.remove(layerEquipModelId);
                closeVBOs(removed);
                BoneLookupCache.invalidate(removed);
                return;
            }

            BakedGeoModel layerEquipModel = this.deserializeBakedModel(equipmentModel.modelContent());

            if (layerEquipModel != null) putModel(layerEquipModelId, layerEquipModel);
        }));


        equipment.itemEquipment().forEach((itemId, slotMap) -> {
            slotMap.forEach((type, equipmentModel) -> {
                // Unlike slot models, empty item content skips the entry and leaves any earlier
                // model under that key.
                if (equipmentModel.modelContent().isEmpty()) return;
                // Example: model "fox", item "x" and type HELMET give "fox_item_x_helmet", the key
                // getEquipmentModel looks up first.
                String key = modelId + "_item_" + itemId + "_" + type.name().toLowerCase();
                BakedGeoModel baked = this.deserializeBakedModel(equipmentModel.modelContent());
                if (baked != null) this.putModel(key, baked);
            });
        });

        // Model registering & replacement
        if (bakedModel != null) putModel(modelId + (layer ? "_layer" : ""), bakedModel);
        // For layer models, "_layer" comes after "_slim", as in "fox_slim_layer", matching the
        // keys getLayerModel reads.
        if (slimBakedModel != null) putModel(modelId + "_slim" + (layer ? "_layer" : ""), slimBakedModel);
    }

    public void registerLayer(String layerId, ILayer modelLayer) {
        this.layers.put(layerId, modelLayer);
    }

    public void registerModel(ModelData modelData) {
        // Baked models go in first. Layers are then keyed by their own id, so layers from an
        // earlier call under other ids stay registered.
        registerModelInRegistry(modelData);

        for (ModelLayer modelLayer : modelData.modelLayers()) {
            this.registerLayer(modelLayer.id(), modelLayer);
        }

        registeredModels.put(modelData.modelId(), modelData);
    }

    public BakedGeoModel getModel(String modelId, PlayerSkin.Model model) {
        // A slim request falls back to the regular model when no "_slim" variant was registered.
        if(model.equals(PlayerSkin.Model.SLIM) && this.models.containsKey(modelId + "_slim")) {
            return this.models.get(modelId + "_slim");
        }

        return this.models.get(modelId);
    }

    public BakedGeoModel getLayerModel(String modelId, PlayerSkin.Model model) {
        if(model.equals(PlayerSkin.Model.SLIM) && this.models.containsKey(modelId + "_slim_layer")) {
            return this.models.get(modelId + "_slim_layer");
        }

        return this.models.get(modelId + "_layer");
    }

    public BakedGeoModel getEquipmentModel(String modelId, EquipmentType type) {
        return this.models.get(modelId + "_" + type.name().toLowerCase());
    }

    /**
     * Returns item-specific equipment model if registered, falling back to the
     * default model for that equipment type.
     */
    public BakedGeoModel getEquipmentModel(String modelId, EquipmentType type, String itemId) {
        BakedGeoModel itemModel = this.models.get(modelId + "_item_" + itemId + "_" + type.name().toLowerCase());
        return itemModel != null ? itemModel : getEquipmentModel(modelId, type);
    }

    public ModelLayer getLayerModel(String layerId) {
        // The layer under this id must be a ModelLayer; a TextureLayer makes this cast throw, and
        // getTextureLayer throws in the reverse case.
        return (ModelLayer) this.layers.get(layerId);
    }

    public ILayer getLayer(String layerId) {
        return this.layers.get(layerId);
    }

    public TextureLayer getTextureLayer(String layerId) {
        return (TextureLayer) this.layers.get(layerId);
    }

    public String getLayerModelId(String layerId) {
        // Throws when the id is absent or its layer is not a ModelLayer.
        return ((ModelLayer) this.layers.get(layerId)).modelId();
    }

    /** Returns the registered ModelData for the given model id, or null if absent. */
    public me.calrotia.animorph.common.models.ModelData getRegisteredModel(String modelId) {
        return this.registeredModels.get(modelId);
    }

    /**
     * After Geckolib's factory has built {@code model}, index every bone by
     * name and inject the polymesh data onto the corresponding baked
     * {@link GeoBone}, splitting skinned meshes by their dominant bone.
     */
    private void injectPolyMeshes(BakedGeoModel model,
                                  Map<String, ParsedPolyMesh> polyMeshes,
                                  int textureWidth,
                                  int textureHeight) {
        Map<String, GeoBone> boneByName = new HashMap<>();
        // When two bones share a name, the one visited later in this depth-first walk wins.
        for (GeoBone bone : model.topLevelBones()) indexBonesByName(bone, boneByName);

        for (Map.Entry<String, ParsedPolyMesh> entry : polyMeshes.entrySet()) {
            String declaringBoneName = entry.getKey();
            // Meshes declared on a bone the baked model doesn't have are dropped.
            if (!boneByName.containsKey(declaringBoneName)) continue;

            // Split polys by dominant joint bone so each polygon is attached to
            // the bone it should rotate with.
            // If the mesh has no skinning data, all polys go to the declaring bone.
            Map<String, ParsedPolyMesh> pieces =
                    splitMeshByDominantBone(entry.getValue(), boneByName, declaringBoneName);

            for (Map.Entry<String, ParsedPolyMesh> piece : pieces.entrySet()) {
                GeoBone targetBone = boneByName.get(piece.getKey());
                if (targetBone == null) targetBone = boneByName.get(declaringBoneName);
                GeoBonePolyMeshAccess access = (GeoBonePolyMeshAccess) targetBone;
                ParsedPolyMesh existing = access.animorph$getPolyMesh();
                // A bone can receive pieces from several meshes. They are merged instead of the
                // later one overwriting the earlier.
                access.animorph$setPolyMesh(
                        existing == null ? piece.getValue()
                        : mergePolyMeshPieces(existing, piece.getValue()));
                access.animorph$setTextureDimensions(textureWidth, textureHeight);
            }
        }
    }

    /**
     * Capture each {@link GeoBone}'s post-injection state as its initial
     * snapshot, walking the whole bone tree.
     */
    private static void primeInitialSnapshots(BakedGeoModel model) {
        for (GeoBone bone : model.topLevelBones()) {
            primeInitialSnapshots(bone);
        }
    }

    private static void primeInitialSnapshots(GeoBone bone) {
        bone.saveInitialSnapshot();
        for (GeoBone child : bone.getChildBones()) {
            primeInitialSnapshots(child);
        }
    }

    private void indexBonesByName(GeoBone bone, Map<String, GeoBone> out) {
        out.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) indexBonesByName(child, out);
    }

    /**
     * Partition polys into sub-meshes keyed by the dominant bone driving each
     * poly's joints. If the mesh isn't skinned or references at most one bone,
     * the whole mesh is returned under the fallback key.
     */
    private static Map<String, ParsedPolyMesh> splitMeshByDominantBone(
            ParsedPolyMesh mesh,
            Map<String, GeoBone> boneByName,
            String fallbackBoneName) {

        if (!mesh.isSkinned()) return Map.of(fallbackBoneName, mesh);

        List<String[]> jointNames = mesh.jointNames();
        List<float[]> weights = mesh.weights();

        // Check whether more than one bone is referenced before doing any work.
        Set<String> referencedBones = new HashSet<>();
        for (String[] names : jointNames)
            for (String n : names) if (n != null && !n.isEmpty()) referencedBones.add(n);
        // Names the model lacks still count toward this total, but the split below only picks
        // bones present in boneByName.
        if (referencedBones.size() <= 1) return Map.of(fallbackBoneName, mesh);

        // Group polys by the bone that accumulates the most blend weight.
        Map<String, List<int[][]>> buckets = new LinkedHashMap<>();
        for (int[][] poly : mesh.polys()) {
            Map<String, Float> weightPerBone = new HashMap<>();
            for (int[] vertex : poly) {
                // Joint names and weights are indexed by the vertex's position index. A vertex
                // past the end of either list adds no weight.
                int posIdx = vertex[0];
                String[] names = posIdx < jointNames.size() ? jointNames.get(posIdx) : null;
                float[] vWeights = posIdx < weights.size() ? weights.get(posIdx) : null;
                if (names == null || vWeights == null) continue;
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    if (name == null || name.isEmpty()) continue;
                    weightPerBone.merge(name, vWeights[i], Float::sum);
                }
            }

            String dominant = fallbackBoneName;
            // Starting below zero lets a known bone with zero total weight still beat the
            // fallback. On a tie, the entry the HashMap yields first is kept. Example: vertices
            // weighted A 0.6/B 0.4 and A 0.2/B 0.8 sum to A 0.8 and B 1.2, so the poly goes to B.
            float best = -1f;
            for (Map.Entry<String, Float> e : weightPerBone.entrySet()) {
                if (e.getValue() > best && boneByName.containsKey(e.getKey())) {
                    best = e.getValue();
                    dominant = e.getKey();
                }
            }
            buckets.computeIfAbsent(dominant, k -> new ArrayList<>()).add(poly);
        }

        // Preserve shared vertex arrays across all pieces.
        Map<String, ParsedPolyMesh> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<int[][]>> e : buckets.entrySet()) {
            // Every piece reuses the source mesh's arrays by reference. This is what lets
            // mergePolyMeshPieces recognise pieces of one split by identity.
            result.put(e.getKey(), new ParsedPolyMesh(
                    mesh.normalizedUvs(), mesh.positions(), mesh.normals(), mesh.uvs(),
                    e.getValue(), mesh.jointNames(), mesh.weights()));
        }
        return result;
    }

    /**
     * Combines two poly-mesh pieces that map to the same bone. Only safe when
     * {@code first.positions() == second.positions()} — true for sub-meshes
     * originating from the same split pass. Otherwise keeps the first and warns.
     */
    private ParsedPolyMesh mergePolyMeshPieces(ParsedPolyMesh first, ParsedPolyMesh second) {
        // This is a reference comparison, because pieces of one split share the same positions
        // list. A merged mesh lists the first piece's polys ahead of the second's.
        if (first.positions() != second.positions()) {
            AnimorphCommon.LOGGER.warn(
                    "Two unrelated poly_meshes both targeted the same bone after splitting — keeping only the first");
            return first;
        }
        List<int[][]> merged = new ArrayList<>(first.polys());
        merged.addAll(second.polys());
        return new ParsedPolyMesh(first.normalizedUvs(), first.positions(), first.normals(), first.uvs(), merged,
                first.jointNames(), first.weights());
    }

    private void closeVBOsRecursive(GeoBone bone) {
        GeoBonePolyMeshAccess access = (GeoBonePolyMeshAccess) bone;
        PolyMeshVBO vbo = access.animorph$getPolyMeshVBO();
        if (vbo != null) {
            vbo.close();
            // Clearing the reference after close keeps a later walk over the same bone from
            // closing it again.
            access.animorph$setPolyMeshVBO(null);
        }
        for (GeoBone child : bone.getChildBones()) closeVBOsRecursive(child);
    }

    private void closeVBOs(BakedGeoModel model) {
        if (model == null) return;
        for (GeoBone bone : model.topLevelBones()) closeVBOsRecursive(bone);
    }

    private void putModel(String key, BakedGeoModel newModel) {
        BakedGeoModel oldModel = this.models.get(key);
        // Old buffers and cache entries are released before the entry is overwritten. closeVBOs
        // skips a null old model.
        closeVBOs(oldModel);
        BoneLookupCache.invalidate(oldModel);
        this.models.put(key, newModel);
    }
}
