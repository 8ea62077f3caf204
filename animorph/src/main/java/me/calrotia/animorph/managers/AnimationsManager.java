/*
 * Keeps a map from animation id to AnimationData, built from the plugin's animation config files.
 * The constructor runs load, and load can be called again to rebuild the map from scratch. Each
 * config entry names an animation file. Its file type is resolved, and emotecraft files are
 * converted while plain files are read as text. The content is stored together with the entry's
 * freeze, stop and controller-exception settings. Entries with a missing path, an unknown type, a
 * disabled emotecraft plugin or a read failure are logged and skipped.
 */
package me.calrotia.animorph.managers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.common.constants.AnimationFileType;
import me.calrotia.animorph.common.models.AnimationData;
import me.calrotia.animorph.common.models.AnimationProperty;
import me.calrotia.animorph.utils.EmotecraftToGeckoLibConverter;

public class AnimationsManager {
    private final Map<String, AnimationData> animations;
    private final Animorph plugin;

    public AnimationsManager(Animorph plugin) {
        this.plugin = plugin;
        this.animations = new HashMap<>();
        load();
    }

    public void load() {
        animations.clear();
        // The "empty" id maps to null so it is a known key with no data; it is also counted in the
        // total logged at the end.
        animations.put("empty", null);
        plugin.getAnimationsFile().getFiles().forEach((fileName, configFile) -> {
            String animationId = configFile.getFileNameWithoutExtension();
            String animationFilePath = configFile.getString("animation");
            if (animationFilePath == null) {
                plugin.getLogger().warning("Animation file path is missing for animation: " + animationId);
                return;
            }

            AnimationFileType animationFileType = AnimationFileType.getByFileName(animationFilePath);
            if (animationFileType == null) {
                plugin.getLogger().warning("Animation file type is missing for animation: " + animationId);
                return;
            }

            if (animationFileType.isEmoteCraft() && !plugin.getServer().getPluginManager().isPluginEnabled("emotecraft")) {
                plugin.getLogger().warning("Animation '" + animationId + "' is using emotecraft format but emotecraft plugin is not enabled");
                return;
            }

            // Animation paths in config are resolved relative to the animations folder inside the
            // plugin's data folder.
            File path = new File(plugin.getDataFolder(), plugin.getAnimationsFile().getPathName());
            File animationFile = new File(path, animationFilePath);
            try {
                String animationContent = animationFileType.isEmoteCraft() ?
                        EmotecraftToGeckoLibConverter.loadAndGetEmoteCraftFiles(animationFile) :
                        Files.readString(animationFile.toPath());
                // Files.readString never returns null, so only the emotecraft converter branch can
                // reach this check.
                if (animationContent == null) {
                    plugin.getLogger().warning("Error on loading animation file" + animationFile.getName());
                    return;
                }
                boolean freeze = configFile.getBoolean("freeze");
                boolean stopOnDeath = configFile.getBoolean("stop.on_death");
                boolean stopOnHurt = configFile.getBoolean("stop.on_hurt");
                // Names are lower-cased into a set, so entries that differ only in case collapse
                // into one.
                Set<String> controllersExceptions = configFile.getStringList("controllers_exceptions")
                        .stream().map(String::toLowerCase).collect(Collectors.toSet());
                // A later config entry with the same id replaces an earlier one in the map.
                animations.put(animationId, new AnimationData(animationId, new AnimationProperty(animationId, freeze, stopOnDeath, stopOnHurt, controllersExceptions), animationContent, animationFileType));
            } catch (IOException e) {
                plugin.getLogger().warning("error on loading animation file" + animationFile.getName());
                plugin.getLogger().warning(e.getMessage());
            }
        });
        plugin.getLogger().info("Loaded " + animations.size() + " animations");
    }

    /**
     * Creates the parser folder under the animations folder if it does not exist, then lets the
     * converter write GeckoLib output for the given data into it.
     */
    public void parserAndSaveEmoteCraftAnimation(AnimationData animationData) {
        File path = new File(plugin.getDataFolder(), plugin.getAnimationsFile().getPathName());
        File parserPath = new File(path, "parser");
        if (!parserPath.exists()) {
            parserPath.mkdirs();
        }
        EmotecraftToGeckoLibConverter.saveGeckoLibAnimation(animationData, parserPath);
    }

    /**
     * Returns the live map, not a copy, so a reload changes what callers see.
     */
    public Map<String, AnimationData> getAnimations() {
        return this.animations;
    }

    /**
     * Optional.ofNullable turns both an unknown id and the null "empty" entry into an empty
     * Optional.
     */
    public Optional<AnimationData> getAnimationById(String id) {
        return Optional.ofNullable(animations.get(id));
    }
}
