package me.calrotia.animorph.managers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.scanner.IBundleScanner;
import me.calrotia.animorph.scanner.ModelConfigParser;
import me.calrotia.animorph.scanner.ModelConfigSection;
import me.calrotia.animorph.scanner.ModelRegistrySink;
import me.calrotia.animorph.scanner.ResourceLoader;
import me.calrotia.animorph.scanner.YamlConfigSectionAdapter;
import me.calrotia.yamlconfig.ConfigFile;

/**
 * Manages model lookup, disk-based model loading, and the two-tier registry
 * that distinguishes disk-loaded models from bundle-registered models.
 *
 * <p>Disk models are loaded from YAML files during {@link #load()}. Bundle
 * models are pushed in at runtime via {@link #asBundleRegistrySink()} and are
 * kept in a separate {@link #bundleRegistry} map so they survive a reload.
 * A disk model with the same ID as a bundle model replaces it on load, while
 * a bundle registration is rejected for an ID already held by a disk model.
 */
public class ModelsManager {

    /**
     * Wrapped with synchronizedMap, so iterating over it still needs a manual lock on the map.
     */
    private final Map<String, ModelData> models;

    /**
     * Snapshot of models registered via bundles. Kept separate so that
     * {@link #load()} can re-apply bundle models without re-requiring
     * bundle re-registration.
     */
    private final Map<String, ModelData> bundleRegistry = new ConcurrentHashMap<>();

    /**
     * Holds null whenever the configured join model does not resolve to a loaded model.
     */
    private String modelOnJoin;

    private final AnimorphBase mod;

    public ModelsManager(AnimorphBase mod) {
        this.mod = mod;
        this.models = Collections.synchronizedMap(new HashMap<>());
        this.modelOnJoin = null;
    }

    /**
     * Clears the loaded models and reloads them from YAML files.
     * Bundle-registered models are re-injected first; disk models loaded
     * afterwards replace them for any ID they share.
     */
    public void load() {
        models.clear();
        // "empty" maps to null, so it never resolves through getModelById and cannot be used as
        // the join model.
        models.put("empty", null);

        // Re-inject bundle models first so they survive the reload.
        bundleRegistry.forEach((id, m) -> models.put(id, m));

        // Layer models are parsed first, so they are already in models when the other configs are
        // parsed and look them up through getExistingModel.
        List<ConfigFile> sortedConfigs = IBundleScanner.sortLayerFirst(new ArrayList<>(mod.getModelsFile().getFiles().values()), cfg -> cfg.getBoolean("properties.is_layer"));
        sortedConfigs.forEach(this::loadModel);

        AnimorphCommon.LOGGER.info("Loaded {} models (disk + bundle)", models.size());

        modelOnJoin = mod.getConfigFile().getString("model-on-join");
        // An unset or unknown setting leaves modelOnJoin as null.
        if (getModelById(modelOnJoin).isEmpty()) {
            modelOnJoin = null;
        }
    }

    private void loadModel(ConfigFile configFile) {
        String modelId = configFile.getFileNameWithoutExtension();
        ModelConfigSection config = new YamlConfigSectionAdapter(configFile);

        Path modelsRoot = new File(mod.getConfigDir(), mod.getModelsFile().getPathName()).toPath();
        Path animationsRoot = new File(mod.getConfigDir(), mod.getAnimationsFile().getPathName()).toPath();
        Path texturesRoot = new File(mod.getConfigDir(), mod.getTexturesFile().getPathName()).toPath();

        ResourceLoader modelsLoader = relPath -> Files.newInputStream(modelsRoot.resolve(relPath));
        ResourceLoader animationsLoader = relPath -> Files.newInputStream(animationsRoot.resolve(relPath));
        ResourceLoader texturesLoader = relPath -> Files.newInputStream(texturesRoot.resolve(relPath));

        ModelConfigParser.parse(modelId, "disk", config, modelsLoader, animationsLoader, texturesLoader, diskRegistrySink(modelId), false, AnimorphCommon.LOGGER);
    }

    /**
     * Registers under the id taken from the file name, whatever modelId the parsed data carries.
     */
    private ModelRegistrySink diskRegistrySink(String modelId) {
        return new ModelRegistrySink() {
            @Override public ModelData getExistingModel(String id) {
                return models.get(id);
            }

            @Override public boolean register(ModelData data) {
                // The bundle copy stays in bundleRegistry, so every load re-injects it before this
                // disk model replaces it again.
                if (bundleRegistry.containsKey(modelId)) {
                    AnimorphCommon.LOGGER.warn("Disk model '{}' overrides a previously bundle-registered model.", modelId);
                }
                models.put(modelId, data);
                return true;
            }
        };
    }

    /**
     * Registers a model sourced from a bundle.
     *
     * <p>Registration is rejected if a disk-loaded model already occupies the
     * same ID.
     *
     * @param data fully resolved model data.
     * @return {@code true} if the model was registered successfully.
     */
    public boolean registerModel(ModelData data) {
        if (data == null || data.modelId() == null) return false;
        String id = data.modelId();
        // An id counts as disk-held when it is live but its live model is not the bundle's copy
        // (a disk model loaded over a bundle model keeps the bundle copy in bundleRegistry). This
        // includes "empty", so a bundle can never register it.
        if (models.containsKey(id) && (!bundleRegistry.containsKey(id) || models.get(id) != bundleRegistry.get(id))) {
            AnimorphCommon.LOGGER.warn("Bundle model '{}' rejected \u2014 a disk-loaded model already occupies that ID.", id);
            return false;
        }
        if (bundleRegistry.containsKey(id)) {
            AnimorphCommon.LOGGER.warn("Bundle model '{}' overwritten by a new bundle registration.", id);
        }
        bundleRegistry.put(id, data);
        models.put(id, data);
        return true;
    }

    /**
     * Returns a {@link ModelRegistrySink} that routes all registrations through
     * {@link #registerModel(ModelData)}, i.e. through the bundle tier.
     */
    public ModelRegistrySink asBundleRegistrySink() {
        return new ModelRegistrySink() {
            @Override public ModelData getExistingModel(String id) {
                return models.get(id);
            }

            @Override public boolean register(ModelData data) {
                return registerModel(data);
            }
        };
    }

    /**
     * Removes a model from both the bundle registry and the live model map.
     * A removed disk model reappears on the next {@link #load()}.
     *
     * @param modelId the model to remove.
     * @return {@code true} always.
     */
    public boolean unregisterModel(String modelId) {
        // A null id changes nothing and still returns true.
        if (modelId == null) return true;
        bundleRegistry.remove(modelId);
        models.remove(modelId);
        return true;
    }


    /**
     * Returns the live synchronized map, not a copy.
     */
    public Map<String, ModelData> getModels() {
        return models;
    }

    public Optional<ModelData> getModelById(String id) {
        return Optional.ofNullable(models.get(id));
    }

    public String getModelOnJoin() {
        return modelOnJoin;
    }
}
