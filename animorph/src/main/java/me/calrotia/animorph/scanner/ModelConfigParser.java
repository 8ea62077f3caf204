/*
 * Turns model configuration text into registered ModelData records. Every referenced geometry,
 * animation, texture, equipment, hitbox and controller file is read through a caller-supplied
 * ResourceLoader. Callers first run loadAndSort to read each .yml into a ModelConfigSection and
 * order the results, then call parse once per entry; parse reads the resources, builds properties
 * and layers, and hands the finished ModelData to a ModelRegistrySink. The class keeps no mutable
 * state beyond two static parser instances, so the only ordering dependency runs through the
 * registry: a model's non-texture layers resolve only against models already registered. The
 * bundleMode flag decides whether missing resources abort a model or only leave blank fields, and
 * which failures get logged.
 */
package me.calrotia.animorph.scanner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.AnimationTuning;
import me.calrotia.animorph.common.models.CustomArms;
import me.calrotia.animorph.common.models.Equipment;
import me.calrotia.animorph.common.models.EquipmentModel;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.animorph.common.models.VariantMode;
import me.calrotia.yamlconfig.ConfigurationSection;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Pure logic for parsing a model config into a {@link ModelData}. Resources are read through
 * {@link ResourceLoader}.
 */
public final class ModelConfigParser {

    // Gson for hitbox geometry decoding only; hitbox .json is ingested as lenient JSON.
    private static final Gson HITBOX_GSON = new GsonBuilder()
            .setLenient()
            .registerTypeAdapter(ModelHitbox.class, new HitboxJsonAdapter())
            .create();
    /**
     * One YAML instance is reused by every parser returned from snakeYamlTextParser, instead of
     * building a new one per file.
     */
    private static final Yaml SHARED_YAML = new Yaml();

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private ModelConfigParser() {
    }

    /** Parse a model yml's text into a config section; {@code null} (with a warning) = skip. */
    @FunctionalInterface
    public interface ConfigTextParser {
        /**
         * Returning null means the text held no usable config; loadYaml logs it and keeps the
         * entry with a null config rather than dropping it. Any exception thrown here is caught
         * and logged by loadYaml.
         */
        ModelConfigSection parse(String text) throws Exception;
    }

    /**
     * Pairs a model id derived from the file name with its parsed config. The config may be null
     * when the file was empty or failed to load, and parse returns at once for such entries.
     */
    public record ParsedMorph(String modelId, ModelConfigSection config) {
    }

    /**
     * Builds the default text parser that loads YAML into a map and wraps it for the rest of the
     * parser.
     */
    public static ConfigTextParser snakeYamlTextParser() {
        return text -> {
            // Because of the generic assignment, a document whose top level is a list or scalar
            // throws ClassCastException here; loadYaml catches that and treats the file as
            // unparseable.
            Map<String, Object> raw = SHARED_YAML.load(text);
            // An empty document makes SnakeYAML return null, which maps to the skip signal instead
            // of an empty section.
            return raw != null ? new YamlConfigSectionAdapter(new ConfigurationSection(raw)) : null;
        };
    }


    // ==================== Config loading ====================

    /**
     * Loads every .yml relative path and orders layer models first, so a model referencing a
     * layer finds it already registered.
     */
    public static List<ParsedMorph> loadAndSort(List<String> ymlRelativePaths,
                                                String sourceId, ResourceLoader modelsLoader,
                                                ConfigTextParser textParser, Logger logger) {

        // Entries keep input order here; reordering happens only in the final sort.
        List<ParsedMorph> parsed = new ArrayList<>();
        for (String relPath : ymlRelativePaths) {
            // The id comes only from the file name, so two files with the same name in different
            // folders yield the same model id.
            String modelId = modelIdFromYamlPath(relPath);
            parsed.add(new ParsedMorph(modelId, loadYaml(relPath, modelId, sourceId, modelsLoader, textParser, logger)));
        }
        // The predicate is evaluated against each loaded config; entries whose config is null
        // count as non-layers.
        return IBundleScanner.sortLayerFirst(parsed, ModelConfigParser::isLayerFlag);
    }

    /**
     * Derives a model id from a .yml path. Path separators are normalized to '/' before slicing
     * so back-slashed entries key the same way as forward-slashed ones.
     */
    private static String modelIdFromYamlPath(String ymlRelativePath) {
        // Backslashes are converted first so lastIndexOf finds the real final separator; for
        // example "sub\\wolf.yml" becomes "sub/wolf.yml" and slicing yields "wolf".
        String normalized = ymlRelativePath.replace('\\', '/');
        int lastSlash = normalized.lastIndexOf('/');
        String fileName = lastSlash >= 0 ? normalized.substring(lastSlash + 1) : normalized;
        // Only a literal lower-case ".yml" suffix is stripped; "wolf.YML" or "wolf.yaml" stay
        // whole and become the id as written.
        return fileName.endsWith(".yml") ? fileName.substring(0, fileName.length() - 4) : fileName;
    }

    private static ModelConfigSection loadYaml(String ymlRelativePath, String modelId,
                                               String sourceId, ResourceLoader modelsLoader,
                                               ConfigTextParser textParser, Logger logger) {
        // The stream is closed by try-with-resources even when parsing throws.
        try (InputStream in = modelsLoader.open(ymlRelativePath)) {
            // The file is decoded as UTF-8 regardless of platform charset, so configs read the
            // same on every host.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            ModelConfigSection section = textParser.parse(text);
            if (section == null) {
                logger.warn("[Animorph] [bundle:{}/{}] {} is empty or invalid — skipping", sourceId, modelId, ymlRelativePath);
            }
            return section;
        } catch (Exception e) {
            logger.warn("[Animorph] [bundle:{}/{}] Failed to parse {}: {}",
                    sourceId, modelId, ymlRelativePath, e.getMessage());
            return null;
        }
    }

    private static boolean isLayerFlag(ParsedMorph parsedMorph) {
        // Reads the same properties.is_layer flag that parseProperties later stores in
        // ModelProperty, so sorting and layer validation agree.
        return parsedMorph.config() != null && parsedMorph.config().getBoolean("properties.is_layer");
    }

    // ==================== Main parse ====================

    /**
     * Parses one model config into a {@link ModelData} and hands it to {@code registry}.
     *
     * @param modelId      the global model id
     * @param sourceId     log tag
     * @param bundleMode   log + strict policy. With {@code false} missing files warn and yield
     *                     blank fields; with {@code true} a missing required resource skips the
     *                     model and some optional resources are not logged.
     */
    public static void parse(String modelId, String sourceId, ModelConfigSection config,
                      ResourceLoader modelsLoader, ResourceLoader animationsLoader,
                      ResourceLoader texturesLoader, ModelRegistrySink registry,
                      boolean bundleMode, Logger logger) {
        // A null config is the skip result from loadYaml; returning here means nothing is
        // registered for that id.
        if (config == null) {
            return;
        }

        // getModelContent never returns null, so isEmpty is enough: an empty string means the
        // default geometry file was absent or unreadable.
        String modelContent = getModelContent(config, modelId, false, modelsLoader, sourceId, bundleMode, logger);
        if (bundleMode && modelContent.isEmpty()) {
            logger.warn("[Animorph] [bundle:{}/{}] Missing required default geometry — skipping model", sourceId, modelId);
            // In bundle mode a model without default geometry is never registered, so any later
            // model layering it will see it as unknown.
            return; // required — warning already logged
        }

        // The slim variant is optional in every mode; missing slim geometry leaves an empty string
        // in the builder.
        String slimModelContent = getModelContent(config, modelId, true, modelsLoader, sourceId, bundleMode, logger);

        // This returns null when no .json animation is configured and an empty string when the
        // file could not be read; both abort in bundle mode, while outside it either value is
        // stored as is.
        String animationContent = getAnimationContent(config, modelId, sourceId, animationsLoader, logger);
        if (bundleMode && (animationContent == null || animationContent.isEmpty())) {
            logger.warn("[Animorph] [bundle:{}/{}] Missing required animation — skipping model", sourceId, modelId);
            return;
        }

        // The empty-string default keeps texturePath non-null, so getTexture returns an empty
        // array without logging when no texture is set.
        String texturePath = config.getString("texture", "");
        byte[] textureBytes = getTexture(texturePath, modelId, sourceId, texturesLoader, logger);
        // getTexture returns an empty array both for a non-.png path and for a read failure, so
        // either case skips the model in bundle mode.
        if (bundleMode && textureBytes.length == 0) {
            logger.warn("[Animorph] [bundle:{}/{}] Missing required texture — skipping model", sourceId, modelId);
            return;
        }
        // The .mcmeta lookup is derived from the main texture path, e.g. "wolf.png" becomes
        // "wolf.png.mcmeta"; its absence is normal and yields an empty string.
        String textureAnimation = getTextureAnimation(texturePath, texturesLoader, modelId, sourceId, bundleMode, logger);

        // Unlike the texture, display_name has no default here and may be null in the built model.
        String displayName = config.getString("display_name");
        // Equipment is read after the required checks, so a skipped model never loads its
        // equipment files.
        Equipment equipment = getEquipment(config, modelsLoader, modelId, sourceId, bundleMode, logger);

        ModelData.ModelDataBuilder builder = new ModelData.ModelDataBuilder()
                .modelId(modelId)
                .displayName(displayName)
                .modelContent(modelContent)
                .slimModelContent(slimModelContent)
                .animationContent(animationContent)
                .texturePath(texturePath)
                .texture(textureBytes)
                .textureAnimation(textureAnimation)
                .equipment(equipment);

        // Hitbox files are read only when a properties section exists; otherwise an empty Hitboxes
        // is used even if a hitboxes section is present.
        Hitboxes hitboxes = config.contains("properties")
                ? getHitboxes(config.getConfigurationSection("hitboxes"), modelsLoader, modelId, sourceId, logger)
                : new Hitboxes();

        // Hitboxes are built first because ModelProperty takes them as a constructor argument.
        ModelProperty modelProperty = parseProperties(config, hitboxes, animationsLoader, bundleMode, logger);
        if (config.contains("ragdoll")) {
            // The ragdoll weights are set after construction, so models without a ragdoll section
            // keep whatever default ModelProperty provides.
            modelProperty.setRagdollBoneWeights(parseRagdollBoneWeights(config));
        }
        builder.modelProperty(modelProperty);

        // parseLayers fills these two lists in place; they start empty so a model without layers
        // registers zero-length arrays, not nulls.
        List<ModelLayer> modelLayers = new ArrayList<>();
        List<TextureLayer> textureLayers = new ArrayList<>();
        // Layer resolution queries the registry for earlier models, which is why loadAndSort
        // places layer models first.
        parseLayers(config, registry, modelId, sourceId, texturesLoader, bundleMode, logger, modelLayers, textureLayers);
        builder.modelLayer(modelLayers.toArray(new ModelLayer[0]));
        builder.textureLayer(textureLayers.toArray(new TextureLayer[0]));

        // Registration is the last step; every early return above leaves the registry untouched
        // for this id.
        registry.register(builder.build());
    }

    // ==================== Resource readers ====================

    private static String getModelContent(ModelConfigSection config, String modelId, boolean slim,
                                          ResourceLoader modelsLoader, String sourceId,
                                          boolean bundleMode, Logger logger) {
        // The config key is chosen by variant: "model.slim" for slim, "model.default" otherwise.
        String modelFilePath = config.getString("model." + (slim ? "slim" : "default"));
        if (modelFilePath == null || !modelFilePath.endsWith(".json")) {
            // A missing or non-.json path falls back to a name built from the id, e.g. id "wolf"
            // with slim gives "wolf_slim.geo.json".
            modelFilePath = modelId + (slim ? "_slim" : "") + ".geo.json";
        }

        try (InputStream in = modelsLoader.open(modelFilePath)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            // Missing slim geometry stays silent in bundle mode because slim is optional there;
            // default geometry is always logged.
            if (!slim || !bundleMode) {
                logger.warn("[Animorph] [{}/{}] Model file not found: {}", sourceId, modelId, modelFilePath);
            }
            // Returning "" rather than null lets parse test the result with isEmpty alone.
            return "";
        } catch (IOException e) {
            if (!slim || !bundleMode) {
                logger.warn("[Animorph] [{}/{}] Could not load model file: {}", sourceId, modelId, modelFilePath);
            }
            return "";
        }
    }

    private static String getAnimationContent(ModelConfigSection config, String modelId, String sourceId,
                                              ResourceLoader animationsLoader, Logger logger) {
        String animationFilePath = config.getString("animation");
        // Without a .json path no file is opened and null is returned, which parse treats like a
        // failed read in bundle mode.
        if (animationFilePath == null || !animationFilePath.endsWith(".json")) {
            return null;
        }
        try (InputStream in = animationsLoader.open(animationFilePath)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("[Animorph] [{}/{}] Error loading animation file {}", sourceId, modelId, animationFilePath);
            // A read failure returns an empty string, distinct from the null for an unconfigured
            // path; parse treats both the same.
            return "";
        }
    }

    private static byte[] getTexture(String texturePath, String modelId, String sourceId,
                                     ResourceLoader texturesLoader, Logger logger) {
        // Only paths ending in ".png" are read; any other value, including the empty default,
        // gives an empty array with no warning.
        if (texturePath == null || !texturePath.endsWith(".png")) {
            return new byte[0];
        }
        try (InputStream in = texturesLoader.open(texturePath)) {
            return in.readAllBytes();
        } catch (IOException e) {
            logger.warn("[Animorph] [{}/{}] Error loading texture file {}", sourceId, modelId, texturePath);
            // An empty array instead of null keeps the length checks in parse and parseLayers free
            // of null tests.
            return new byte[0];
        }
    }

    private static String getTextureAnimation(String texturePath, ResourceLoader texturesLoader,
                                              String modelId, String sourceId, boolean bundleMode, Logger logger) {
        // An empty path must not fall through to a bare ".mcmeta" lookup; the guard
        // short-circuits before texturesLoader.open resolves the key.
        if (texturePath == null || texturePath.isEmpty()) {
            return "";
        }
        // The animation metadata sits beside the texture under the same name plus ".mcmeta".
        String mcmetaPath = texturePath + ".mcmeta";
        try (InputStream in = texturesLoader.open(mcmetaPath)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing .mcmeta is logged only outside bundle mode, where it is only a hint.
            if (!bundleMode) {
                logger.warn("[Animorph] [{}/{}] Error loading texture animation file {}", sourceId, modelId, mcmetaPath);
            }
            return "";
        }
    }

    private static Equipment getEquipment(ModelConfigSection config, ResourceLoader modelsLoader,
                                          String modelId, String sourceId, boolean bundleMode, Logger logger) {
        // Every slot is filled, even when unconfigured, so the six slots passed to Equipment below
        // receive a model, possibly with empty content, never null.
        Map<EquipmentType, EquipmentModel> equipment = new HashMap<>();
        for (EquipmentType type : EquipmentType.values()) {
            // Keys use the lower-cased enum name under "equipment.", for example a slot HEAD is
            // read from "equipment.head".
            String path = config.getString("equipment." + type.name().toLowerCase(Locale.ROOT));
            equipment.put(type, new EquipmentModel(type, readEquipmentResource(modelsLoader, path, modelId, sourceId, type, bundleMode, logger)));
        }

        // Per-item equipment overrides: equipment.items.<item_id>.<type>, keyed by item id
        Map<String, Map<EquipmentType, EquipmentModel>> itemEquipment = new HashMap<>();
        ModelConfigSection itemsSection = config.getConfigurationSection("equipment.items");
        if (itemsSection != null) {
            // Each key is an item id; the slot path is built relative to the items section as
            // "<item>.<slot>".
            for (String itemId : itemsSection.getKeys(false)) {
                Map<EquipmentType, EquipmentModel> slotMap = new HashMap<>();
                for (EquipmentType type : EquipmentType.values()) {
                    String path = itemsSection.getString(itemId + "." + type.name().toLowerCase(Locale.ROOT));
                    // Blank or missing slot paths are skipped, so an item only gets entries for
                    // slots it actually configures.
                    if (path == null || path.isBlank()) {
                        continue;
                    }
                    try (InputStream in = modelsLoader.open(path)) {
                        String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        slotMap.put(type, new EquipmentModel(type, content));
                    } catch (IOException e) {
                        // Per-item load failures are logged in every mode and the slot is left out
                        // of the map.
                        logger.warn("[Animorph] [{}/{}] Error loading per-item equipment '{}' for item '{}' slot '{}'",
                                sourceId, modelId, path, itemId, type);
                    }
                }
                // Items with no loadable slot are dropped, so the override map only holds items
                // that change at least one slot.
                if (!slotMap.isEmpty()) {
                    itemEquipment.put(itemId, slotMap);
                }
            }
        }

        return new Equipment(
                equipment.get(EquipmentType.HEAD), equipment.get(EquipmentType.CHEST),
                equipment.get(EquipmentType.LEGS), equipment.get(EquipmentType.FEET),
                equipment.get(EquipmentType.CAPE), equipment.get(EquipmentType.ELYTRA),
                itemEquipment);
    }

    private static String readEquipmentResource(ResourceLoader modelsLoader, String path,
                                                String modelId, String sourceId,
                                                EquipmentType type, boolean bundleMode, Logger logger) {
        // An unset slot gives empty content without logging.
        if (path == null || path.isBlank()) {
            return "";
        }
        try (InputStream in = modelsLoader.open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Base slot read failures are logged only in bundle mode, while non-bundle runs leave
            // the slot empty silently.
            if (bundleMode) {
                logger.warn("[Animorph] [{}/{}] Error loading equipment file '{}' for slot '{}'", sourceId, modelId, path, type);
            }
            return "";
        }
    }

    private static Hitboxes getHitboxes(ModelConfigSection hitboxesSection, ResourceLoader modelsLoader,
                                        String modelId, String sourceId, Logger logger) {
        Hitboxes hitboxes = new Hitboxes();
        if (hitboxesSection == null) {
            return hitboxes;
        }
        // Each key names a pose, e.g. "sneaking" is upper-cased to SNEAKING before the enum
        // lookup.
        for (String key : hitboxesSection.getKeys(false)) {
            try {
                HitboxPoseType type = HitboxPoseType.valueOf(key.toUpperCase(Locale.ROOT));
                String path = hitboxesSection.getString(key);
                // readHitbox swallows its own I/O and JSON errors, so a null here covers a missing
                // path, an unreadable file and unusable geometry alike.
                ModelHitbox modelHitbox = readHitbox(modelsLoader, path);
                if (modelHitbox == null) {
                    logger.warn("[Animorph] [{}/{}] Hitbox model for pose '{}' not found or invalid: {}", sourceId, modelId, type, path);
                    continue;
                }
                // Only poses with a decoded hitbox are added; failed poses are absent rather than
                // stored as null.
                hitboxes.addHitbox(type, modelHitbox);
            } catch (IllegalArgumentException e) {
                logger.warn("[Animorph] [{}/{}] Hitbox pose type '{}' not found", sourceId, modelId, key.toUpperCase(Locale.ROOT));
            }
        }
        return hitboxes;
    }

    private static ModelHitbox readHitbox(ResourceLoader modelsLoader, String path) {
        // A blank path returns null before opening anything, which getHitboxes logs as not found
        // or invalid.
        if (path == null || path.isBlank()) {
            return null;
        }
        try (InputStream in = modelsLoader.open(path)) {
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Decoding goes through HitboxJsonAdapter, which may itself return null when the
            // hitbox or eye_height bone is absent.
            return HITBOX_GSON.fromJson(content, ModelHitbox.class);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ==================== Properties ====================

    private static ModelProperty parseProperties(ModelConfigSection config, Hitboxes hitboxes,
                                                 ResourceLoader animationsLoader, boolean bundleMode, Logger logger) {
        FirstPersonProperty.Builder fpBuilder = new FirstPersonProperty.Builder();

        // Without a first_person section the builder's defaults are used unchanged and none of
        // these keys are read.
        if (config.contains("properties.first_person")) {
            boolean showEquipment = config.getBoolean("properties.first_person.show_equipment");
            boolean showModel = config.getBoolean("properties.first_person.model.show");
            double offsetX = config.getDouble("properties.first_person.model.offset.x");
            double offsetY = config.getDouble("properties.first_person.model.offset.y");
            double offsetZ = config.getDouble("properties.first_person.model.offset.z");
            ModelHitbox.Vector3 offset = new ModelHitbox.Vector3(offsetX, offsetY, offsetZ);

            Set<String> hideBones = new HashSet<>(config.getStringList("properties.first_person.model.hide_bones"));
            // Adding "head" to a set means listing it in hide_bones is harmless and the head is
            // hidden in first person either way.
            hideBones.add("head"); // always hide the head bone in first person

            boolean showCustomArms = config.getBoolean("properties.first_person.custom_arms.show");
            CustomArms customArms = new CustomArms.Builder()
                    .show(showCustomArms)
                    .bothHands(config.getBoolean("properties.first_person.custom_arms.both_hands"))
                    .customRenderItems(config.getBoolean("properties.first_person.custom_arms.custom_render_items"))
                    .build();

            fpBuilder.showModel(showModel)
                    .customArms(customArms)
                    .showEquipment(showEquipment)
                    .modelOptions(new FirstPersonProperty.ModelOptions(offset, hideBones));
        }

        // Third-person and first-person controllers come from separate sections but are parsed by
        // the same routine.
        Set<AnimationControllerData> controllerData = getAnimationControllerData(config, "properties.animation_controllers", animationsLoader, logger);
        Set<AnimationControllerData> fpControllerData = getAnimationControllerData(config, "properties.fp_animation_controllers", animationsLoader, logger);

        boolean isLayer = config.getBoolean("properties.is_layer");
        // A model without render_type gets "entity_cutout_no_cull"; layer models pass this value
        // on to ModelLayer in parseLayers.
        String renderType = config.getString("properties.render_type", "entity_cutout_no_cull");
        boolean hideNametag = config.getBoolean("properties.hide_nametag", false);

        Map<String, String> textPlaceholders = new HashMap<>();
        if (config.contains("properties.texts")) {
            ModelConfigSection textsSection = config.getConfigurationSection("properties.texts");
            if (textsSection != null) {
                for (String placeholder : textsSection.getKeys(false)) {
                    // The value is read through the full path from the root config, not from
                    // textsSection; each placeholder key maps to its string or null.
                    textPlaceholders.put(placeholder, config.getString("properties.texts." + placeholder));
                }
            }
        }

        return new ModelProperty(fpBuilder.build(), controllerData, fpControllerData,
                isLayer, hitboxes, renderType, textPlaceholders, hideNametag);
    }

    private static Set<AnimationControllerData> getAnimationControllerData(ModelConfigSection config, String path,
                                                                           ResourceLoader animationsLoader, Logger logger) {
        Set<AnimationControllerData> controllerData = new HashSet<>();
        ModelConfigSection section = config.getConfigurationSection(path);
        if (section == null) {
            return controllerData;
        }

        for (String id : section.getKeys(false)) {
            ModelConfigSection entry = section.getConfigurationSection(id);
            // An entry written as a scalar has no sub-section, so entry is null and every option
            // falls back: time 0, no override, no linked controller.
            int transitionTime = entry != null ? entry.getInt("transition_time") : 0;
            boolean override = entry != null && entry.getBoolean("override");
            String linkedController = entry != null ? entry.getString("linked_controller") : null;
            // Reroll ticks use -1 as "no reroll" for a missing entry and for any value of zero or
            // below.
            int variantRerollTicks = parseVariantRerollTicks(entry);
            String file = entry != null ? entry.getString("file") : null;
            Map<String, AnimationTuning> animationTransitions = parseAnimationTransitions(entry);

            AnimationControllerData data;
            // An explicit file overrides the key; otherwise the entry's own id doubles as the file
            // name or controller key.
            if (file != null && !file.isBlank()) {
                data = createAnimationControllerData(id, file, transitionTime, animationTransitions, override, linkedController, variantRerollTicks, animationsLoader, logger);
            } else {
                data = createAnimationControllerData(id, id, transitionTime, animationTransitions, override, linkedController, variantRerollTicks, animationsLoader, logger);
            }
            // A null result means the key was blank or the .json file could not be read; such
            // controllers are left out of the set.
            if (data != null) {
                controllerData.add(data);
            }
        }

        return controllerData;
    }

    private static int parseVariantRerollTicks(ModelConfigSection entry) {
        if (entry == null) {
            return -1;
        }
        int ticks = entry.getInt("variant_reroll_ticks");
        // For example 40 stays 40, while 0, a negative value or an absent key all give -1.
        return ticks > 0 ? ticks : -1;
    }

    private static Map<String, AnimationTuning> parseAnimationTransitions(ModelConfigSection entry) {
        if (entry == null) {
            // Map.of() is immutable, so callers can read the empty result but not add transitions
            // to it.
            return Map.of();
        }
        ModelConfigSection transitions = entry.getConfigurationSection("animation_transitions");
        if (transitions == null) {
            return Map.of();
        }
        Map<String, AnimationTuning> result = new HashMap<>();
        for (String key : transitions.getKeys(false)) {
            ModelConfigSection tuningSection = transitions.getConfigurationSection(key);
            if (tuningSection != null) {
                // Absent time becomes -1 and absent override stays null, so a tuning can leave
                // either value unset rather than forcing a default.
                int time = tuningSection.contains("time") ? tuningSection.getInt("time") : -1;
                Boolean override = tuningSection.contains("override") ? tuningSection.getBoolean("override") : null;
                VariantMode mode = parseVariantMode(tuningSection.getString("mode"));
                result.put(key, new AnimationTuning(time, override, mode));
            } else {
                // A bare number under a key is shorthand for a time-only tuning, e.g. "idle: 5"
                // gives AnimationTuning(5).
                result.put(key, new AnimationTuning(transitions.getInt(key)));
            }
        }
        return result;
    }

    private static VariantMode parseVariantMode(String value) {
        if (value == null || value.isBlank()) {
            // Missing or blank values select RANDOM.
            return VariantMode.RANDOM;
        }
        try {
            // Case and surrounding spaces are ignored before the enum lookup.
            return VariantMode.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Unrecognised names fall back to RANDOM instead of failing the controller.
            return VariantMode.RANDOM;
        }
    }

    private static AnimationControllerData createAnimationControllerData(String id, String controllerKey,
                                                                         int transitionTime,
                                                                         Map<String, AnimationTuning> animationTransitions,
                                                                         boolean override, String linkedController,
                                                                         int variantRerollTicks,
                                                                         ResourceLoader animationsLoader, Logger logger) {
        // A blank key yields null, which getAnimationControllerData drops.
        if (controllerKey == null || controllerKey.isBlank()) {
            return null;
        }
        if (controllerKey.endsWith(".json")) {
            // Content is loaded now so the built data carries the JSON text, not a path to resolve
            // later.
            String content = getAnimationControllerContent(controllerKey, animationsLoader, logger);
            if (content == null) {
                return null;
            }
            // The id is used when given; only a null id falls back to the file name without its
            // extension.
            return new AnimationControllerData(id != null ? id : getControllerIdFromFile(controllerKey),
                    false, content, transitionTime, animationTransitions, override, linkedController, variantRerollTicks);
        }
        // Not a .json file: the key itself is stored instead of file content.
        return new AnimationControllerData(id, true, controllerKey, transitionTime, animationTransitions,
                override, linkedController, variantRerollTicks);
    }

    private static String getControllerIdFromFile(String fileName) {
        // Only the last extension is removed, e.g. "walk.controller.json" becomes
        // "walk.controller".
        int extensionIndex = fileName.lastIndexOf('.');
        // An index of 0 or -1 means a leading dot or no dot, and the name is returned unchanged.
        if (extensionIndex <= 0) {
            return fileName;
        }
        return fileName.substring(0, extensionIndex);
    }

    private static String getAnimationControllerContent(String fileName, ResourceLoader animationsLoader, Logger logger) {
        try (InputStream in = animationsLoader.open(fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Error loading animation controller file {}", fileName);
            // Null tells createAnimationControllerData to drop this controller.
            return null;
        }
    }

    private static Map<String, Float> parseRagdollBoneWeights(ModelConfigSection config) {
        ModelConfigSection ragdoll = config.getConfigurationSection("ragdoll");
        if (ragdoll == null) {
            return Collections.emptyMap();
        }
        ModelConfigSection bones = ragdoll.getConfigurationSection("bones");
        if (bones == null) {
            return Collections.emptyMap();
        }
        Map<String, Float> weights = new HashMap<>();
        for (String boneName : bones.getKeys(false)) {
            // A bone without a weight gets 1.0, so listing a bone name alone is enough.
            double w = bones.getDouble(boneName + ".weight", 1.0);
            // Negative weights are clamped to zero, e.g. -0.5 becomes 0.0f, and the double is
            // narrowed to float.
            weights.put(boneName, (float) Math.max(0.0, w));
        }
        // The result is read-only, so ModelProperty cannot change the parsed weights in place.
        return Collections.unmodifiableMap(weights);
    }

    // ==================== Layers ====================

    private static void parseLayers(ModelConfigSection config, ModelRegistrySink registry, String modelId, String sourceId,
                                    ResourceLoader texturesLoader, boolean bundleMode, Logger logger,
                                    List<ModelLayer> modelLayers, List<TextureLayer> textureLayers) {
        ModelConfigSection layersSection = config.getConfigurationSection("layers");
        if (layersSection == null) {
            return;
        }

        for (String layerId : layersSection.getKeys(false)) {
            String typeStr = layersSection.getString(layerId + ".type");
            // An unknown or missing type name is reported and the layer skipped, leaving the rest
            // of the model intact.
            LayerType layerType = LayerType.getByName(typeStr);
            if (layerType == null) {
                logger.warn("[Animorph] [{}/{}] Layer '{}' has invalid or missing type '{}' — skipping",
                        sourceId, modelId, layerId, typeStr);
                continue;
            }

            boolean showFirstPerson = layersSection.getBoolean(layerId + ".show_first_person", false);
            boolean defaultEnabled = layersSection.getBoolean(layerId + ".default_enabled", false);
            List<String> hideBones = layersSection.getStringList(layerId + ".hide_bones");
            Set<String> syncExclusions = new HashSet<>(layersSection.getStringList(layerId + ".sync_exclusions"));
            // Color is parsed for every layer type, with white as the fallback for missing or bad
            // values.
            int color = parseColor(layersSection.getString(layerId + ".color"), modelId, sourceId, logger);
            // Group is null for layers without one.
            String group = layersSection.getString(layerId + ".group", null);

            if (layerType == LayerType.TEXTURE) {
                String layerTexturePath = layersSection.getString(layerId + ".texture");
                String renderType = layersSection.getString(layerId + ".render_type", "");
                // Texture layers load their own texture and metadata through the same readers as
                // the main texture, so a non-.png path gives empty bytes.
                byte[] textureBytes = getTexture(layerTexturePath, modelId, sourceId, texturesLoader, logger);
                String textureAnimation = getTextureAnimation(layerTexturePath, texturesLoader, modelId, sourceId, bundleMode, logger);
                // Texture layers are kept even with no bytes; only non-bundle runs warn about it.
                if (!bundleMode && textureBytes.length == 0) {
                    logger.warn("[Animorph] [{}/{}] Texture layer '{}' not found: {}", sourceId, modelId, layerId, layerTexturePath);
                }
                textureLayers.add(new TextureLayer(layerId, layerTexturePath, textureBytes, textureAnimation,
                        showFirstPerson, defaultEnabled, hideBones, syncExclusions, color, renderType, group));
                // Texture layers never touch the registry, so they do not depend on load order.
                continue;
            }

            // The referenced model id is read from a key named after the type's lower-cased enum
            // name under the layer.
            String layerModelId = layersSection.getString(layerId + "." + layerType.name().toLowerCase());
            // Only models registered earlier are found, so a layer model loaded after this one
            // counts as unknown and the layer is skipped.
            ModelData layerModelData = registry.getExistingModel(layerModelId);
            if (layerModelData == null) {
                logger.warn("[Animorph] [{}/{}] Layer '{}' references unknown model '{}' — skipping layer",
                        sourceId, modelId, layerId, layerModelId);
                continue;
            }
            // The is_layer mismatch is a warning only; the layer is still built.
            if (!bundleMode && layerModelData.modelProperty() != null && !layerModelData.modelProperty().isLayer()) {
                logger.warn("[Animorph] [{}/{}] Layer '{}': referenced model '{}' is not marked as a layer",
                        sourceId, modelId, layerId, layerModelId);
            }

            List<String> textureLayerIds = layersSection.getStringList(layerId + ".texture_layers");

            modelLayers.add(new ModelLayer(
                    layerId,
                    layerModelId,
                    showFirstPerson,
                    defaultEnabled,
                    hideBones,
                    layerModelData.modelProperty() != null ? layerModelData.modelProperty().getIdsOfAnimationControllers() : Collections.emptySet(),
                    textureLayerIds,
                    syncExclusions,
                    layerModelData.modelProperty() != null ? layerModelData.modelProperty().getIdsOfFpAnimationControllers() : Collections.emptySet(),
                    color,
                    layerModelData.modelProperty() != null ? layerModelData.modelProperty().getRenderType() : "",
                    group));
        }
    }

    /** Parse a hex color string ("#RRGGBB" or "#AARRGGBB") into an ARGB int. Default: white (0xFFFFFFFF). */
    private static int parseColor(String colorStr, String modelId, String sourceId, Logger logger) {
        // Missing or empty colors mean no tint.
        if (colorStr == null || colorStr.isEmpty()) {
            return 0xFFFFFFFF; // default: white (no tint)
        }
        // The leading "#" is optional, so "FF8800" and "#FF8800" parse alike.
        String hex = colorStr.startsWith("#") ? colorStr.substring(1) : colorStr;
        try {
            // Parsing into a long lets eight-digit values above 0x7FFFFFFF succeed before
            // narrowing.
            long value = Long.parseLong(hex, 16);
            if (hex.length() <= 6) {
                // Six or fewer digits get full alpha, e.g. "#FF8800" becomes 0xFFFF8800.
                return (int) (0xFF000000L | value); // #RRGGBB → opaque
            }
            // Longer values keep their own alpha; "#80FF0000" gives 0x80FF0000, which the cast
            // turns into a negative int with the same bits.
            return (int) value; // #AARRGGBB
        } catch (NumberFormatException e) {
            // Non-hex input is logged and replaced by white rather than rejected.
            logger.warn("[Animorph] [{}/{}] Invalid layer color '{}', defaulting to white", sourceId, modelId, colorStr);
            return 0xFFFFFFFF;
        }
    }

    /**
     * Reads a hitbox from geometry JSON by taking the first entry of "minecraft:geometry", finding
     * the bones named "hitbox" and "eye_height", and using the first cube of each. Missing arrays
     * or members raise runtime errors that readHitbox turns into null, while a missing bone
     * returns null directly. Positions and sizes are scaled by 0.0625, so an origin x of -4 with
     * size 8 and 16 gives x -(-4+8)*0.0625 = -0.25 and a size of 0.5 by 1.0.
     */
    private static final class HitboxJsonAdapter implements JsonDeserializer<ModelHitbox> {

        @Override
        public ModelHitbox deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            JsonArray minecraftGeometryArray = jsonObject.getAsJsonArray("minecraft:geometry");
            JsonObject minecraftGeometry = minecraftGeometryArray.get(0).getAsJsonObject();
            JsonArray bonesArray = minecraftGeometry.getAsJsonArray("bones");
            JsonObject hitboxBone = getBone("hitbox", bonesArray);
            JsonObject eyeHeightBone = getBone("eye_height", bonesArray);

            if (hitboxBone == null || eyeHeightBone == null) {
                return null;
            }

            ModelHitbox.Vector3 hitboxPos = getPositionOfCube(hitboxBone);
            ModelHitbox.Vector2 hitboxSize = getSizeOfCube(hitboxBone);
            ModelHitbox.Vector3 eyeSize = getPositionOfCube(eyeHeightBone);

            hitboxPos = new ModelHitbox.Vector3(-(hitboxPos.x() + hitboxSize.x()) * 0.0625, hitboxPos.y() * 0.0625, hitboxPos.z() * 0.0625);
            return new ModelHitbox(hitboxPos, hitboxSize.multiply(0.0625), (float) (eyeSize.y() * 0.0625));
        }

        private JsonObject getBone(String boneName, JsonArray bonesArray) {
            for (JsonElement jsonElement : bonesArray) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // Bones are matched by exact, case-sensitive name; each bone must have a "name"
                // member, or the lookup throws.
                if (boneName.equals(jsonObject.get("name").getAsString())) {
                    // The first cube of the matching bone is returned, not the bone itself, so
                    // callers read the origin and size straight from it.
                    return getCube(jsonObject);
                }
            }
            return null;
        }

        private JsonObject getCube(JsonObject bone) {
            if (bone == null) {
                return null;
            }
            JsonArray cubes = bone.getAsJsonArray("cubes");
            // Only the first cube counts, and a bone without cubes throws here.
            return cubes.get(0).getAsJsonObject();
        }

        private ModelHitbox.Vector3 getPositionOfCube(JsonObject cube) {
            if (cube == null) {
                return null;
            }
            JsonArray origin = cube.getAsJsonArray("origin");
            double[] originArray = jsonArrayToDoubleArray(origin);
            // Origins need at least three numbers; a shorter array throws an index error that
            // readHitbox catches.
            return new ModelHitbox.Vector3(originArray[0], originArray[1], originArray[2]);
        }

        private ModelHitbox.Vector2 getSizeOfCube(JsonObject cube) {
            if (cube == null) {
                return null;
            }
            JsonArray origin = cube.getAsJsonArray("size");
            double[] originArray = jsonArrayToDoubleArray(origin);
            return new ModelHitbox.Vector2(originArray[0], originArray[1]);
        }

        private double[] jsonArrayToDoubleArray(JsonArray array) {
            if (array == null) {
                // A missing array yields three zeros, so a cube with no origin or size is read as
                // all zeros.
                return new double[3];
            }
            double[] output = new double[array.size()];
            for (int i = 0; i < array.size(); i++) {
                output[i] = array.get(i).getAsDouble();
            }
            return output;
        }
    }

}
