/*
 * Keeps the baked GeckoLib models, the layers and the raw ModelData for every morph, keyed by
 * string ids. Model JSON is pre-processed to separate poly-mesh data, deserialized and baked, and
 * the poly meshes are then attached to the matching bones of the baked tree. The registration
 * methods store variants under suffixed keys, and the getters rebuild those same keys, so suffixes
 * on both sides must stay in step.
 */
package me.calrotia.animorph.client.managers;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.adapters.PolyMeshPreProcessor;
import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.models.Equipment;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;

import net.minecraft.class_8685;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter;
import software.bernie.geckolib.loading.object.BakedModelFactory;
import software.bernie.geckolib.loading.object.GeometryTree;

public class ModelsManager {

    /**
     * Baked models under the morph id plus optional suffixes: "_layer", "_slim", "_slim_layer" or
     * "_" and a lowercased equipment type name.
     */
    private final Map<String, BakedGeoModel> models;
    /**
     * Holds both ModelLayer and TextureLayer instances behind ILayer, so the typed getters below
     * cast on the way out.
     */
    private final Map<String, ILayer> layers;
    /**
     * The ModelData last passed to registerModel(ModelData), keyed by its modelId, with no
     * suffixes.
     */
    private final Map<String, ModelData> registeredModels = new HashMap<>();

    public ModelsManager() {
        this.models = new HashMap<>();
        this.layers = new HashMap<>();
    }

    // =====================
    // Registration
    // =====================
    public BakedGeoModel deserializeBakedModel(final String modelObject) {
        // An empty string yields null without parsing, which callers treat like a failed load and
        // skip storing.
        if (modelObject.isEmpty()) return null;

        // Any exception from pre-processing, parsing or baking is logged and turned into a null
        // return.
        try {
            // Pre-procesar el JSON para extraer poly_mesh
            final PolyMeshPreProcessor.Result result = PolyMeshPreProcessor.process(modelObject);

            // Deserializar con el adaptador estándar de GeckoLib
            final Model model = KeyFramesAdapter.GEO_GSON.fromJson(result.cleanedJson(), Model.class);
            if (model == null) return null;

            final BakedGeoModel bakedModel = BakedModelFactory.DEFAULT_FACTORY.constructGeoModel(GeometryTree.fromModel(model));

            // Inyectar PolyMesh data a los huesos
            if (!result.polyMeshes().isEmpty()) {
                injectPolyMeshes(bakedModel, result.polyMeshes(), result.textureWidth(), result.textureHeight());
            }

            return bakedModel;
        } catch (final Exception e) {
            AnimorphCommon.LOGGER.error("Error deserializing model", e);
            return null;
        }
    }

    /**
     * Stores only on success, so a model that fails to parse leaves any earlier entry under
     * modelId in place.
     */
    public void registerModel(final String modelId, final String content) {
        final BakedGeoModel bakedModel = this.deserializeBakedModel(content);
        if (bakedModel != null) {
            this.models.put(modelId, bakedModel);
        }
    }

    public void registerModelInRegistry(final ModelData modelData) {
        final String modelId = modelData.modelId();
        final String modelObject = modelData.modelContent();
        final String slimModelObject = modelData.slimModelContent();
        final Equipment equipment = modelData.equipment();
        final boolean layer = modelData.modelProperty().isLayer();

        final BakedGeoModel bakedModel = this.deserializeBakedModel(modelObject);
        final BakedGeoModel slimBakedModel = this.deserializeBakedModel(slimModelObject);

        // Equipment variants are keyed by the morph id plus the lowercased enum name, so an id
        // "fox" and a constant FOO give "fox_foo".
        equipment.getModels().forEach(equipmentModel -> {
            final String layerEquipModelId = modelId + "_" + equipmentModel.type().name().toLowerCase();

            // Empty equipment content deletes any variant left from an earlier registration of the
            // same morph.
            if (equipmentModel.modelContent().isEmpty()) {
                this.models.remove(layerEquipModelId);
                return;
            }

            final BakedGeoModel layerEquipModel = this.deserializeBakedModel(equipmentModel.modelContent());
            if (layerEquipModel != null) this.models.put(layerEquipModelId, layerEquipModel);
        });

        // With layer true the keys become e.g. "fox_layer" and "fox_slim_layer", the exact keys
        // getLayerModel looks up.
        if (bakedModel != null) this.models.put(modelId + (layer ? "_layer" : ""), bakedModel);
        if (slimBakedModel != null) this.models.put(modelId + "_slim" + (layer ? "_layer" : ""), slimBakedModel);
    }

    public void registerLayer(String layerId, ILayer modelLayer) {
        this.layers.put(layerId, modelLayer);
    }

    /**
     * Bakes and stores the models first, then registers each layer by its id, so a later layer
     * with the same id replaces an earlier one, and finally records the ModelData.
     */
    public void registerModel(ModelData modelData) {
        registerModelInRegistry(modelData);

        for (ModelLayer modelLayer : modelData.modelLayers()) {
            registerLayer(modelLayer.id(), modelLayer);
        }

        registeredModels.put(modelData.modelId(), modelData);
    }

    // =====================
    // Getters API
    // =====================
    public BakedGeoModel getModel(String modelId, class_8685.class_7920 model) {
        // The "_slim" variant is used only when the given value equals field_41122 and that
        // variant was baked; every other case falls back to the plain modelId key.
        if (model.equals(class_8685.class_7920.field_41122) && this.models.containsKey(modelId + "_slim")) return this.models.get(modelId + "_slim");
        return this.models.get(modelId);
    }

    public BakedGeoModel getLayerModel(String modelId, class_8685.class_7920 model) {
        // Same choice as getModel, but over the "_layer" keys written when the model property
        // marks a layer.
        if (model.equals(class_8685.class_7920.field_41122) && this.models.containsKey(modelId + "_slim_layer")) return this.models.get(modelId + "_slim_layer");
        return this.models.get(modelId + "_layer");
    }

    public BakedGeoModel getEquipmentModel(String modelId, EquipmentType type) {
        return this.models.get(modelId + "_" + type.name().toLowerCase());
    }

    /**
     * The id must name a ModelLayer; a TextureLayer under this id makes the cast throw.
     */
    public ModelLayer getLayerModel(String layerId) {
        return (ModelLayer) layers.get(layerId);
    }

    public ILayer getLayer(String layerId) {
        return layers.get(layerId);
    }

    public TextureLayer getTextureLayer(String layerId) {
        return (TextureLayer) layers.get(layerId);
    }

    /**
     * Requires the id to be registered and to hold a ModelLayer, since the result is cast and
     * dereferenced directly.
     */
    public String getLayerModelId(String layerId) {
        return ((ModelLayer) layers.get(layerId)).modelId();
    }

    public ModelData getRegisteredModel(String modelId) {
        return registeredModels.get(modelId);
    }

    // =====================
    // PolyMesh Injection
    // =====================
    private void injectPolyMeshes(final BakedGeoModel model, final Map<String, ParsedPolyMesh> polyMeshes, final int textureWidth, final int textureHeight) {
        // Starts a depth-first walk from every top-level bone so nested bones are reached as well.
        for (final GeoBone bone : model.topLevelBones()) {
            injectPolyMeshRecursive(bone, polyMeshes, textureWidth, textureHeight);
        }
    }

    private void injectPolyMeshRecursive(final GeoBone bone, final Map<String, ParsedPolyMesh> polyMeshes, final int textureWidth, final int textureHeight) {
        // Poly meshes are matched to bones purely by bone name; bones with no entry are left
        // untouched.
        final ParsedPolyMesh polyMesh = polyMeshes.get(bone.getName());
        if (polyMesh != null) {
            // Requires every GeoBone at runtime to implement GeoBonePolyMeshAccess, or this cast
            // throws.
            final GeoBonePolyMeshAccess access = (GeoBonePolyMeshAccess) bone;
            access.animorph$setPolyMesh(polyMesh);
            access.animorph$setTextureDimensions(textureWidth, textureHeight);
        }

        // Recurses through all children whether or not the parent matched, since a mesh may belong
        // to any bone depth.
        for (final GeoBone child : bone.getChildBones()) {
            injectPolyMeshRecursive(child, polyMeshes, textureWidth, textureHeight);
        }
    }
}
