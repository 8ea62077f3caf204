/*
 * Loads every model config into an in-memory registry of ModelData. Each model is assembled from
 * geometry, animation, texture, equipment, layer, hitbox and animation-controller files found in
 * the plugin's models, animations and textures folders. load() clears the shared models map and
 * loads configs flagged as layers before the others. It then checks the configured join model
 * against the result. loadModel gathers each piece through a private helper and builds the model
 * with ModelData's builder; most helpers log a warning and fall back to an empty or null value
 * rather than throwing, so one bad file weakens a model instead of halting the load.
 */
package me.calrotia.animorph.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.adapter.ModelHitboxAdapter;
import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.AnimationControllerData;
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
import me.calrotia.animorph.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;

public class ModelsManager {
    /**
     * Keyed by model id. Like the emote registry, it keeps an "empty" key mapped to null, which
     * getModelById reports as absent.
     */
    private final Map<String, ModelData> models;
    /**
     * Id of the model given to joining players, or null when the setting is missing or names no
     * loaded model.
     */
    private String modelOnJoin;
    private final Animorph plugin;
    
    /**
     * Used only by getHitbox, with ModelHitboxAdapter deserialising hitbox files.
     */
    private final Gson GSON = new GsonBuilder()
            .setLenient()
            .registerTypeAdapter(ModelHitbox.class, new ModelHitboxAdapter())
            .create();
    
    public ModelsManager(Animorph plugin) {
        this.plugin = plugin;
        this.models = new HashMap<>();
        this.modelOnJoin = null;
        load();
    }
    
    public void load() {
        // Clearing makes load() a reload. Model layers look up models in this same map while it is
        // filling.
        this.models.clear();
        this.models.put("empty", null);
        
        // Layer models load first so other models can reference them as layers
        plugin.getModelsFile().getFiles().values().stream()
                .sorted(Comparator.comparingInt((cfg) -> cfg.getBoolean("properties.is_layer") ? 0 : 1))
                .forEach(this::loadModel);
        
        plugin.getLogger().info("Loaded " + models.size() + " models");
        
        // Must run after the models load, because validity is checked against the map: a missing
        // key, an unknown id or "empty" all leave modelOnJoin null.
        this.modelOnJoin = plugin.getConfigFile().getString("model-on-join");
        
        if (getModelById(modelOnJoin).isEmpty())
            modelOnJoin = null;
    }
    
    private void loadModel(ConfigFile configFile) {
        final String modelName = configFile.getString("display_name");
        // The config name without its extension is both the map key and the base for default model
        // file names.
        final String modelId = configFile.getFileNameWithoutExtension();
        
        final String animationContent = getAnimationContent(configFile);
        final String modelContent = getModelContent(configFile, modelId, false);
        final String slimModelContent = getModelContent(configFile, modelId, true);
        
        // texturePath defaults to an empty string and is stored as given. The bytes come only from
        // a .png path, and the .mcmeta lookup is based on the same path.
        final String texturePath = configFile.getString("texture", "");
        final byte[] textureBytes = getModelTexture(configFile);
        final String textureAnimation = getTextureAnimation(getTexturePath(texturePath));
        
        final Equipment equipment = getEquipment(configFile);
        // getLayers keeps only entries of the requested type, so every element fits the array type
        // passed to toArray. Model layers are resolved here, before this model is added to the
        // map.
        final ModelLayer[] modelLayers = getLayers(configFile, LayerType.MODEL).toArray(new ModelLayer[0]);
        final TextureLayer[] textureLayers = getLayers(configFile, LayerType.TEXTURE).toArray(new TextureLayer[0]);
        
        final ModelData.ModelDataBuilder builder = new ModelData.ModelDataBuilder()
                .modelId(modelId)
                .modelContent(modelContent)
                .slimModelContent(slimModelContent)
                .animationContent(animationContent)
                .texturePath(texturePath)
                .texture(textureBytes)
                .textureAnimation(textureAnimation)
                .equipment(equipment)
                .modelLayer(modelLayers)
                .textureLayer(textureLayers);
        
        // Without a properties section, the builder gets no model property, and hitboxes,
        // controllers and texts are not read.
        if (configFile.contains("properties")) {
            final Set<AnimationControllerData> controllerData = new HashSet<>();
            final Set<AnimationControllerData> fpControllerData;
            final boolean isLayer;
            final String renderType;
            final Hitboxes hitboxes;
            final Map<String, String> textPlaceholders = new HashMap<>();
            
            final FirstPersonProperty.Builder firstPersonPropertyBuilder = new FirstPersonProperty.Builder();
            
            // Unless this section exists, first-person settings stay at the Builder's defaults.
            // Absent booleans and offsets read as false and 0.
            if (configFile.contains("properties.first_person")) {
                final boolean showEquipment = configFile.getBoolean("properties.first_person.show_equipment");
                final boolean showModel = configFile.getBoolean("properties.first_person.model.show");
                final double offsetX = configFile.getDouble("properties.first_person.model.offset.x");
                final double offsetY = configFile.getDouble("properties.first_person.model.offset.y");
                final double offsetZ = configFile.getDouble("properties.first_person.model.offset.z");
                final ModelHitbox.Vector3 offset = new ModelHitbox.Vector3(offsetX, offsetY, offsetZ);
                final Set<String> hideBones = new HashSet<>(configFile.getStringList("properties.first_person.model.hide_bones"));
                // head is always hidden in first person, on top of any bones listed in hide_bones.
                hideBones.add("head");
                
                final boolean showCustomArms = configFile.getBoolean("properties.first_person.custom_arms.show");
                final boolean bothHands = configFile.getBoolean("properties.first_person.custom_arms.both_hands");
                final boolean customRenderItems = configFile.getBoolean("properties.first_person.custom_arms.custom_render_items");
                
                final CustomArms customArms = new CustomArms.Builder()
                        .show(showCustomArms)
                        .bothHands(bothHands)
                        .customRenderItems(customRenderItems)
                        .build();
                
                firstPersonPropertyBuilder
                        .showModel(showModel)
                        .customArms(customArms)
                        .showEquipment(showEquipment)
                        .modelOptions(new FirstPersonProperty.ModelOptions(offset, hideBones));
            }
            
            // Hitboxes come from the top-level hitboxes section, not from under properties, yet
            // they are read only when properties exists.
            hitboxes = getHitboxes(configFile.getConfigurationSection("hitboxes"));
            // Third-person and first-person controllers come from separate keys but are parsed the
            // same way; an absent key gives an empty set.
            controllerData.addAll(getAnimationControllerData(configFile, "properties.animation_controllers"));
            fpControllerData = new HashSet<>();
            fpControllerData.addAll(getAnimationControllerData(configFile, "properties.fp_animation_controllers"));
            isLayer = configFile.getBoolean("properties.is_layer");
            renderType = configFile.getString("properties.render_type", "entity_cutout_no_cull");
            
            // Each direct key under properties.texts becomes a placeholder mapped to its text,
            // e.g. texts.title: "hello" gives title → hello.
            if (configFile.contains("properties.texts")) {
                final Set<String> textPlaceholdersSet = configFile.getConfigurationSection("properties.texts").getKeys(false);
                
                for (String placeholder : textPlaceholdersSet) {
                    final String text = configFile.getString("properties.texts." + placeholder);
                    textPlaceholders.put(placeholder, text);
                }
            }
            
            builder.modelProperty(
                    new ModelProperty(
                            firstPersonPropertyBuilder.build(),
                            controllerData,
                            fpControllerData,
                            isLayer,
                            hitboxes,
                            renderType,
                            textPlaceholders
                    )
            );
        }
        
        // The model is added only after its layers were resolved, so on a fresh load it cannot use
        // itself as a model layer.
        models.put(modelId, builder.build());
    }
    
    /**
     * Each key names a HitboxPoseType, matched case-insensitively by upper-casing. Its value is a
     * hitbox file path relative to the models folder. An unknown pose name makes valueOf throw
     * IllegalArgumentException, which is logged and the key skipped. An unreadable or unparsable
     * file is also skipped with a warning. A null section gives an empty Hitboxes.
     */
    private Hitboxes getHitboxes(ConfigurationSection section) {
        final Hitboxes hitboxes = new Hitboxes();
        
        if (section == null) return hitboxes;
        
        section.getKeys(false).forEach(hitboxType -> {
            try {
                final HitboxPoseType type = HitboxPoseType.valueOf(hitboxType.toUpperCase());
                final String hitboxFilePath = section.getString(hitboxType);
                final Path hitboxPath = getModelPath(hitboxFilePath);
                final ModelHitbox modelHitbox = getHitbox(hitboxPath);
                
                if (modelHitbox != null) {
                    hitboxes.addHitbox(type, modelHitbox);
                } else
                    plugin.getLogger().warning("model of hitbox '" + type + "' is invalid.");
                
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning(hitboxType.toUpperCase() + " type not found.");
            }
        });
        
        return hitboxes;
    }
    
    /**
     * Returns null instead of throwing on a missing file or bad JSON; getHitboxes treats that as
     * an invalid hitbox.
     */
    private ModelHitbox getHitbox(Path path) {
        try {
            final String hitboxContent = Files.readString(path);
            return GSON.fromJson(hitboxContent, ModelHitbox.class);
        } catch (IOException | JsonParseException e) {
            plugin.getLogger().warning("hitbox model not found because: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * An empty array means "no texture", both for a null path and for a failed read; getLayers
     * tests its length to detect that.
     */
    private byte[] getTexture(Path path) {
        if (path == null) return new byte[0];
        
        try {
            return Files.readAllBytes(path);
        } catch (IOException e) {
            plugin.getLogger().warning("Error loading texture file " + path.getFileName());
            return new byte[0];
        }
    }
    
    /**
     * Appends .mcmeta to the full file name, e.g. skins/fox.png → skins/fox.png.mcmeta. A null
     * path gives an empty string quietly; a missing file gives an empty string with a warning.
     */
    private String getTextureAnimation(Path path) {
        if (path == null) return "";
        
        final Path animationPath = path.resolveSibling(path.getFileName() + ".mcmeta");
        
        try {
            return Files.readString(animationPath);
        } catch (IOException e) {
            plugin.getLogger().warning("Error loading texture animation file " + animationPath.getFileName());
            return "";
        }
    }
    
    /**
     * Only a path ending in .png is read; any other value, or none, gives an empty texture.
     */
    private byte[] getModelTexture(ConfigFile configFile) {
        final String textureFilePath = configFile.getString("texture");
        
        if (textureFilePath == null || !textureFilePath.endsWith(".png")) {
            return new byte[0];
        }
        
        Path textureFile = getTexturePath(textureFilePath);
        return getTexture(textureFile);
    }
    
    /**
     * Controller files are resolved in the animations folder. null signals a failed read, so the
     * controller is dropped.
     */
    private String getAnimationControllerContent(String fileName) {
        final Path path = new File(plugin.getDataFolder(), plugin.getAnimationsFile().getPathName()).toPath();
        final Path animationFile = path.resolve(fileName);
        
        try {
            return Files.readString(animationFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Error loading animation controller file " + animationFile.getFileName());
            return null;
        }
    }
    
    /**
     * Each direct key under the path is one controller. A non-blank file entry becomes the
     * controller key; otherwise the key itself is used. So a plain scalar such as walk: true reads
     * as transition time 0, no transitions and controller key walk. Controllers that fail to build
     * are left out.
     */
    private Set<AnimationControllerData> getAnimationControllerData(ConfigFile configFile, String path) {
        final Set<AnimationControllerData> controllerData = new HashSet<>();
        final ConfigurationSection section = configFile.getConfigurationSection(path);
        
        if (section == null)
            return controllerData;
        
        for (String id : section.getKeys(false)) {
            final ConfigurationSection entry = section.getConfigurationSection(id);
            // entry is null when the key's value is not a section, which is why defaults apply
            // here and in parseAnimationTransitions.
            final int transitionTime = entry != null ? entry.getInt("transition_time") : 0;
            final String file = entry != null ? entry.getString("file") : null;
            final Map<String, Integer> animationTransitions = parseAnimationTransitions(entry);
            
            final AnimationControllerData data;
            if (file != null && !file.isBlank()) {
                data = createAnimationControllerData(id, file, transitionTime, animationTransitions);
            } else {
                data = createAnimationControllerData(id, id, transitionTime, animationTransitions);
            }
            
            if (data != null) {
                controllerData.add(data);
            }
        }
        
        return controllerData;
    }
    
    /**
     * Reads animation_transitions as name → int. Under Bukkit's getInt, non-integer values read as
     * 0. An absent entry or section gives an immutable empty map.
     */
    private Map<String, Integer> parseAnimationTransitions(final ConfigurationSection entry) {
        if (entry == null) {
            return Map.of();
        }
        
        final ConfigurationSection transitions = entry.getConfigurationSection("animation_transitions");
        if (transitions == null) {
            return Map.of();
        }
        
        final Map<String, Integer> result = new HashMap<>();
        for (String key : transitions.getKeys(false)) {
            result.put(key, transitions.getInt(key));
        }
        return result;
    }
    
    /**
     * A key ending in .json is treated as a file: its content is read and the flag is false, and a
     * failed read drops the controller. Any other key is stored as the content itself with the
     * flag true. A null or blank key gives null.
     */
    private AnimationControllerData createAnimationControllerData(String id, String controllerKey, int transitionTime,
                                                                  Map<String, Integer> animationTransitions) {
        if (controllerKey == null || controllerKey.isBlank()) {
            return null;
        }
        
        if (controllerKey.endsWith(".json")) {
            final String content = getAnimationControllerContent(controllerKey);
            if (content == null) {
                return null;
            }
            
            // Callers pass the config key as id, so the id derived from the file name is used only
            // when id is null.
            final String controllerId = id != null ? id : getControllerIdFromFile(controllerKey);
            return new AnimationControllerData(controllerId, false, content, transitionTime, animationTransitions);
        } else {
            return new AnimationControllerData(id, true, controllerKey, transitionTime, animationTransitions);
        }
    }
    
    /**
     * Strips the last extension, e.g. controllers/walk.json → controllers/walk. With no dot (index
     * -1) or only a leading one (index 0, as in .json), the name comes back unchanged.
     */
    private String getControllerIdFromFile(String fileName) {
        final int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex <= 0) {
            return fileName;
        }
        return fileName.substring(0, extensionIndex);
    }
    
    
    /**
     * null means no .json animation is configured; an empty string means one was configured but
     * could not be read.
     */
    private String getAnimationContent(ConfigFile configFile) {
        final String animationFilePath = configFile.getString("animation");
        
        if (animationFilePath == null || !animationFilePath.endsWith(".json"))
            return null;
        
        final Path path = new File(plugin.getDataFolder(), plugin.getAnimationsFile().getPathName()).toPath();
        final Path animationFile = path.resolve(animationFilePath);
        
        try {
            return Files.readString(animationFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Error loading animation file " + animationFile.getFileName());
            return "";
        }
    }
    
    /**
     * Reads model.default or model.slim. If that is unset or not .json, it falls back to
     * <modelId>.geo.json or <modelId>_slim.geo.json, e.g. id fox with slim=true gives
     * fox_slim.geo.json. A missing or unreadable file gives an empty string with a warning, so a
     * model with no slim variant logs a warning on every load.
     */
    private String getModelContent(ConfigFile configFile, String modelId, boolean slim) {
        String modelFilePath = configFile.getString("model." + (slim ? "slim" : "default"));
        
        if (modelFilePath == null || !modelFilePath.endsWith(".json")) {
            modelFilePath = modelId + (slim ? "_slim" : "") + ".geo.json";
        }
        
        final Path modelPath = new File(plugin.getDataFolder(), plugin.getModelsFile().getPathName()).toPath();
        final File modelFile = modelPath.resolve(modelFilePath).toFile();
        
        if (!modelFile.exists()) {
            plugin.getLogger().warning("Model file not found: " + modelFile.getName());
            return "";
        }
        
        try {
            return Files.readString(modelFile.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("Error loading model file " + modelFile.getName());
            return "";
        }
    }
    
    /**
     * Walks every entry under layers and keeps those whose type matches layerType, skipping the
     * other type without a warning. The content path sits under a key named after the type in
     * lower case, e.g. layers.glow.texture or layers.wings.model.
     */
    private List<? extends ILayer> getLayers(ConfigFile configFile, LayerType layerType) {
        final List<ILayer> layers = new ArrayList<>();
        final ConfigurationSection configurationSection = configFile.getConfigurationSection("layers");
        
        if (configurationSection == null)
            return layers;
        
        configurationSection.getKeys(false).forEach(layerId -> {
            // loadModel calls this once per layer type, so a layer with an unknown or missing type
            // is reported twice.
            final LayerType configLayerType = LayerType.getByName(configurationSection.getString(layerId + ".type"));
            
            if (configLayerType == null) {
                plugin.getLogger().warning("Error loading layer (" + layerId + ") because type '" + configurationSection.getString(layerId + ".type") + "' not found");
                return;
            }
            
            if (layerType != configLayerType)
                return;
            
            final String layerContentPath = configurationSection.getString(layerId + "." + layerType.name().toLowerCase());
            final boolean showFirstPerson = configurationSection.getBoolean(layerId + ".show_first_person", false);
            final boolean defaultEnabled = configurationSection.getBoolean(layerId + ".default_enabled", false);
            final List<String> hideBones = configurationSection.getStringList(layerId + ".hide_bones");
            
            // A texture layer is kept even when its image cannot be read; the warning is the only
            // sign.
            if (layerType == LayerType.TEXTURE) {
                final byte[] textureBytes = getTexture(getTexturePath(layerContentPath));
                final String textureAnimation = getTextureAnimation(getTexturePath(layerContentPath));
                
                if (textureBytes.length == 0) {
                    plugin.getLogger().warning("Texture layer (" + layerId + ") not found in server: " + layerContentPath);
                }
                layers.add(new TextureLayer(layerId, layerContentPath, textureBytes, textureAnimation, showFirstPerson, defaultEnabled, hideBones));
            } else {
                // The referenced model id must already be in the map, which the is_layer ordering
                // in load() arranges.
                final ModelData modelData = models.get(layerContentPath);
                
                if (modelData == null) {
                    plugin.getLogger().warning("Error loading layer (" + layerId + ") because model '" + layerContentPath + "' not found");
                    return;
                }
                
                // A referenced model not flagged as a layer is still used, with only a warning.
                if (!modelData.modelProperty().isLayer()) {
                    plugin.getLogger().warning("Error model '" + layerContentPath + "' is not layer");
                }
                
                final List<String> textureLayers = configurationSection.getStringList(layerId + ".texture_layers");
                // The layer carries the ids of the referenced model's animation controllers.
                layers.add(new ModelLayer(layerId, layerContentPath, showFirstPerson, defaultEnabled, hideBones, modelData.modelProperty().getIdsOfAnimationControllers(), textureLayers));
            }
        });
        
        return layers;
    }
    
    /**
     * Both path helpers resolve against their configured folder under the data folder and return
     * null for a null input.
     */
    public Path getModelPath(String pathText) {
        final Path path = new File(plugin.getDataFolder(), plugin.getModelsFile().getPathName()).toPath();
        return pathText != null ? path.resolve(pathText) : null;
    }
    
    public Path getTexturePath(String pathText) {
        final Path path = new File(plugin.getDataFolder(), plugin.getTexturesFile().getPathName()).toPath();
        return pathText != null ? path.resolve(pathText) : null;
    }
    
    /**
     * Every EquipmentType gets an entry, so none of the slots handed to Equipment is null.
     */
    private Equipment getEquipment(ConfigFile configFile) {
        final Map<EquipmentType, EquipmentModel> equipment = new HashMap<>();
        
        for (EquipmentType equipmentType : EquipmentType.values()) {
            final String equipmentFilePath = configFile.getString("equipment." + equipmentType.name().toLowerCase());
            final Path path = new File(plugin.getDataFolder(), plugin.getModelsFile().getPathName()).toPath();
            // An unset slot resolves to the models folder itself. Reading a directory fails, so
            // that slot gets an empty EquipmentModel, the same as a missing file.
            final Path equipmentFile = path.resolve(equipmentFilePath != null ? equipmentFilePath : "");
            
            try {
                equipment.put(equipmentType, new EquipmentModel(equipmentType, Files.readString(equipmentFile)));
            } catch (IOException e) {
                equipment.put(equipmentType, new EquipmentModel(equipmentType, ""));
            }
        }
        
        return new Equipment(
                equipment.get(EquipmentType.HEAD),
                equipment.get(EquipmentType.CHEST),
                equipment.get(EquipmentType.LEGS),
                equipment.get(EquipmentType.FEET),
                equipment.get(EquipmentType.CAPE),
                equipment.get(EquipmentType.ELYTRA)
        );
    }
    
    /**
     * Returns the live map, including the "empty" key.
     */
    public Map<String, ModelData> getModels() {
        return models;
    }
    
    public Optional<ModelData> getModelById(String id) {
        return Optional.ofNullable(models.get(id));
    }
    
    /**
     * null when no valid join model is configured.
     */
    public String getModelOnJoin() {
        return modelOnJoin;
    }
}
