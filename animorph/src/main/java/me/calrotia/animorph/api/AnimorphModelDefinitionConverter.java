/*
 * Builds the internal ModelData for a morph from an AnimorphModelDefinition. convert is the entry
 * point: it splits the definition's layers into texture and model layers, asks buildEquipment and
 * buildModelProperty for the remaining parts, and assembles everything with the ModelData builder.
 * buildModelProperty turns controller lists into sets and each hitbox geometry string into a
 * ModelHitbox through a shared Gson, whose HitboxContentAdapter reads the "hitbox" and
 * "eye_height" bones. A bad hitbox is logged and its pose skipped, so it does not stop the rest of
 * the conversion.
 */
package me.calrotia.animorph.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.Equipment;
import me.calrotia.animorph.common.models.EquipmentModel;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.animorph.common.models.TextureLayer;

/**
 * Converts an {@link AnimorphModelDefinition} into the internal {@link ModelData}
 * representation.
 */
final class AnimorphModelDefinitionConverter {

    /**
     * Registering the adapter makes every fromJson call for ModelHitbox.class on this instance go
     * through HitboxContentAdapter instead of Gson's reflective mapping.
     */
    private static final Gson HITBOX_GSON = new GsonBuilder()
            .registerTypeAdapter(ModelHitbox.class, new HitboxContentAdapter())
            .create();

    private AnimorphModelDefinitionConverter() {}

    /**
     * Each layer keeps its list order within its own output array, and any layer type other than
     * TEXTURE, including a null type, becomes a ModelLayer. Null texture bytes, texture animation
     * and render type are replaced with empty values so the layer objects never receive those
     * nulls; the other layer fields are passed through as given.
     */
    static ModelData convert(AnimorphModelDefinition definition) {
        List<ModelLayer> modelLayers = new ArrayList<>();
        List<TextureLayer> textureLayers = new ArrayList<>();

        for (AnimorphLayerDefinition layer : definition.getLayers()) {
            if (layer.type() == LayerType.TEXTURE) {
                textureLayers.add(new TextureLayer(
                        layer.layerId(),
                        "",
                        layer.textureBytes() != null ? layer.textureBytes() : new byte[0],
                        layer.textureAnimation() != null ? layer.textureAnimation() : "",
                        layer.showFirstPerson(),
                        layer.defaultEnabled(),
                        layer.hideBones(),
                        Set.of(),
                        layer.color(),
                        layer.renderType() != null ? layer.renderType() : "",
                        layer.group()
                ));
            } else {
                modelLayers.add(new ModelLayer(
                        layer.layerId(),
                        layer.modelId(),
                        layer.showFirstPerson(),
                        layer.defaultEnabled(),
                        layer.hideBones(),
                        Set.of(),
                        List.of(),
                        Set.of(),
                        Set.of(),
                        layer.color(),
                        layer.renderType() != null ? layer.renderType() : "",
                        layer.group()
                ));
            }
        }

        ModelProperty modelProperty = buildModelProperty(definition);

        // Only the slim model content and the texture animation are defaulted to empty strings
        // here; model content, animation content and texture bytes go to the builder as given,
        // null included.
        return new ModelData.ModelDataBuilder()
                .modelId(definition.getModelId())
                .displayName(definition.getDisplayName())
                .modelContent(definition.getModelContent())
                .slimModelContent(definition.getSlimModelContent() != null ? definition.getSlimModelContent() : "")
                .animationContent(definition.getAnimationContent())
                .texturePath("")
                .texture(definition.getTextureBytes())
                .textureAnimation(definition.getTextureAnimation() != null ? definition.getTextureAnimation() : "")
                .modelLayer(modelLayers.toArray(new ModelLayer[0]))
                .textureLayer(textureLayers.toArray(new TextureLayer[0]))
                .equipment(buildEquipment(definition))
                .modelProperty(modelProperty)
                .build();
    }

    /**
     * The default map always holds all six slots, with an empty content string for missing or
     * blank geometry. An item's map holds only its non-blank slots, and an item whose slots are
     * all blank is left out. For example, an item giving CHEST geometry and a blank HEAD yields a
     * one-entry map for that item.
     */
    private static Equipment buildEquipment(AnimorphModelDefinition definition) {
        Map<EquipmentType, String> equipmentContents = definition.getEquipmentContents();
        Map<EquipmentType, EquipmentModel> equipment = new EnumMap<>(EquipmentType.class);
        for (EquipmentType type : REAL_EQUIPMENT_TYPES) {
            // Every slot gets an EquipmentModel, with empty content when no geometry is given.
            String content = equipmentContents.get(type);
            equipment.put(type, new EquipmentModel(type, (content != null && !content.isBlank()) ? content : ""));
        }

        // Item-specific overrides
        Map<String, Map<EquipmentType, EquipmentModel>> itemEquipment = new HashMap<>();
        for (Map.Entry<String, Map<EquipmentType, String>> itemEntry : definition.getItemEquipmentContents().entrySet()) {
            Map<EquipmentType, EquipmentModel> slotMap = new EnumMap<>(EquipmentType.class);
            for (EquipmentType type : REAL_EQUIPMENT_TYPES) {
                String content = itemEntry.getValue().get(type);
                if (content != null && !content.isBlank()) {
                    slotMap.put(type, new EquipmentModel(type, content));
                }
            }
            if (!slotMap.isEmpty()) itemEquipment.put(itemEntry.getKey(), slotMap);
        }

        return new Equipment(
                equipment.get(EquipmentType.HEAD),
                equipment.get(EquipmentType.CHEST),
                equipment.get(EquipmentType.LEGS),
                equipment.get(EquipmentType.FEET),
                equipment.get(EquipmentType.CAPE),
                equipment.get(EquipmentType.ELYTRA),
                itemEquipment
        );
    }

    /**
     * Only these six slots are read from the definition's maps. The list is read only inside
     * methods that run after class initialization, so declaring it below buildEquipment causes no
     * initialization problem.
     */
    private static final List<EquipmentType> REAL_EQUIPMENT_TYPES = List.of(
            EquipmentType.HEAD, EquipmentType.CHEST, EquipmentType.LEGS,
            EquipmentType.FEET, EquipmentType.CAPE, EquipmentType.ELYTRA
    );

    /**
     * Render type, text placeholders, the layer flag and the nametag flag pass straight from the
     * definition, while controllers, first-person settings and hitboxes are converted first.
     */
    private static ModelProperty buildModelProperty(AnimorphModelDefinition definition) {
        Set<AnimationControllerData> animationControllers = toAnimationControllerData(definition.getAnimationControllers());
        Set<AnimationControllerData> fpAnimationControllers = toAnimationControllerData(definition.getFpAnimationControllers());

        FirstPersonProperty firstPersonProperty = definition.getFirstPersonProperty() != null
                ? FirstPersonProperty.fromAPI(definition.getFirstPersonProperty(), null)
                : new FirstPersonProperty.Builder().build();

        Hitboxes hitboxes = toHitboxes(definition.getHitboxContents());

        return new ModelProperty(
                firstPersonProperty,
                animationControllers,
                fpAnimationControllers,
                definition.isLayer(),
                hitboxes,
                definition.getRenderType(),
                definition.getTextPlaceholders(),
                definition.isHideNametag()
        );
    }

    /**
     * Copies each controller definition field by field into AnimationControllerData. The result is
     * a HashSet, so the list order is not kept, and an empty list gives an empty set.
     */
    private static Set<AnimationControllerData> toAnimationControllerData(List<AnimorphControllerDefinition> controllers) {
        Set<AnimationControllerData> result = new HashSet<>();
        for (AnimorphControllerDefinition controller : controllers) {
            result.add(new AnimationControllerData(
                    controller.id(),
                    controller.isId(),
                    controller.content(),
                    controller.transitionTime(),
                    controller.animationTuning(),
                    controller.override(),
                    controller.linkedController(),
                    controller.variantRerollTicks()
            ));
        }
        return result;
    }

    /**
     * An entry whose content cannot become a hitbox is logged with its pose type and skipped, so
     * the returned Hitboxes may hold fewer poses than the map, or none.
     */
    private static Hitboxes toHitboxes(Map<HitboxPoseType, String> hitboxContents) {
        if (hitboxContents.isEmpty()) return new Hitboxes();

        Hitboxes hitboxes = new Hitboxes();
        for (Map.Entry<HitboxPoseType, String> entry : hitboxContents.entrySet()) {
            ModelHitbox modelHitbox = parseHitbox(entry.getValue());
            if (modelHitbox == null) {
                AnimorphCommon.LOGGER.warn("model of hitbox '{}' is invalid.", entry.getKey());
                continue;
            }
            hitboxes.addHitbox(entry.getKey(), modelHitbox);
        }
        return hitboxes;
    }

    private static ModelHitbox parseHitbox(String content) {
        // Returns null for null or blank content, for content that fails to parse or lacks the
        // expected structure, and when the adapter finds no hitbox or eye_height bone.
        if (content == null || content.isBlank()) return null;
        try {
            // Gson returns the adapter's result directly, so a null from HitboxContentAdapter
            // comes back as null. Malformed JSON, missing keys, wrong element types and short
            // arrays all surface as RuntimeExceptions, JsonParseException among them, and end in
            // the catch below.
            return HITBOX_GSON.fromJson(content, ModelHitbox.class);
        } catch (RuntimeException e) {
            AnimorphCommon.LOGGER.warn("hitbox model content is invalid because: {}", e.getMessage());
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Hitbox deserializer (reads the "hitbox" and "eye_height" bones of a
    // minecraft:geometry JSON)
    // -------------------------------------------------------------------------

    private static final class HitboxContentAdapter implements JsonDeserializer<ModelHitbox> {

        /**
         * Expects a geometry document whose "minecraft:geometry" array has a first entry holding a
         * "bones" array. Only the first cube of each of the two named bones is read.
         */
        @Override
        public ModelHitbox deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonArray minecraftGeometryArray = json.getAsJsonObject().getAsJsonArray("minecraft:geometry");
            JsonObject minecraftGeometry = minecraftGeometryArray.get(0).getAsJsonObject();
            JsonArray bonesArray = minecraftGeometry.getAsJsonArray("bones");

            JsonObject hitboxBone = getBone("hitbox", bonesArray);
            JsonObject eyeHeightBone = getBone("eye_height", bonesArray);

            if (hitboxBone == null || eyeHeightBone == null) {
                AnimorphCommon.LOGGER.warn("hitbox or eye height bone not exist");
                return null;
            }

            // The hitbox keeps only the first two size components, and the eye_height bone
            // contributes only the y of its cube origin.
            ModelHitbox.Vector3 hitboxPos = getPositionOfCube(hitboxBone);
            ModelHitbox.Vector2 hitboxSize = getSizeOfCube(hitboxBone);
            ModelHitbox.Vector3 eyeSize = getPositionOfCube(eyeHeightBone);

            // Model units are pixels; 0.0625 converts them to blocks (1/16).
            hitboxPos = new ModelHitbox.Vector3(-(hitboxPos.x() + hitboxSize.x()) * 0.0625, hitboxPos.y() * 0.0625, hitboxPos.z() * 0.0625);

            // Example: a hitbox cube with origin [-4, 0, -4] and size [8, 32, 8] gives the
            // position (-(-4 + 8) × 0.0625, 0, -4 × 0.0625) = (-0.25, 0, -0.25). An eye_height
            // cube origin y of 26 gives an eye height of 1.625. For x, the far edge of the box
            // (origin plus width) is negated, which mirrors the box along x.
            return new ModelHitbox(hitboxPos, hitboxSize.multiply(0.0625), (float) (eyeSize.y() * 0.0625));
        }

        /**
         * Despite its name, it returns the first cube of the first bone whose name matches, not
         * the bone itself, or null when no bone matches. A bone earlier in the array without a
         * "name" field throws. A matching bone without a non-empty "cubes" array also throws, and
         * parseHitbox catches both.
         */
        private JsonObject getBone(String boneName, JsonArray bonesArray) {
            for (JsonElement jsonElement : bonesArray) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (boneName.equals(jsonObject.get("name").getAsString())) return getCube(jsonObject);
            }
            return null;
        }

        private JsonObject getCube(JsonObject bone) {
            if (bone == null) return null;
            JsonArray cubes = bone.getAsJsonArray("cubes");
            return cubes.get(0).getAsJsonObject();
        }

        private ModelHitbox.Vector3 getPositionOfCube(JsonObject cube) {
            if (cube == null) return null;
            // A cube without an "origin" array reads as [0, 0, 0]. An origin with fewer than three
            // numbers throws an index exception.
            double[] origin = jsonArrayToDoubleArray(cube.getAsJsonArray("origin"));
            return new ModelHitbox.Vector3(origin[0], origin[1], origin[2]);
        }

        private ModelHitbox.Vector2 getSizeOfCube(JsonObject cube) {
            if (cube == null) return null;
            // A missing "size" reads as zeros. The third size value, the depth, is ignored.
            double[] origin = jsonArrayToDoubleArray(cube.getAsJsonArray("size"));
            return new ModelHitbox.Vector2(origin[0], origin[1]);
        }

        private double[] jsonArrayToDoubleArray(JsonArray array) {
            // The three-element fallback lets both callers index positions 0 to 2 when the key is
            // absent. Otherwise the array keeps the JSON length, and a non-numeric element throws
            // from getAsDouble.
            if (array == null) return new double[3];
            double[] output = new double[array.size()];
            for (int i = 0; i < array.size(); i++) output[i] = array.get(i).getAsDouble();
            return output;
        }
    }
}
