/*
 * Builds the in-memory emote table from the animation config files and answers lookups by id. load
 * reads each file's animation, converting Emotecraft files first, and builds an EmoteProperty from
 * the file's properties section. It stores one EmoteData per animation id, or one per file for
 * Emotecraft. The constructor sets up a lenient Gson and calls load, so the table is filled as
 * soon as the manager exists; each later load rebuilds it from scratch.
 */
package me.calrotia.animorph.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.adapter.EmotesAdapter;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.constants.AnimationFileType;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.EmoteProperty;
import me.calrotia.animorph.utils.EmotecraftToGeckoLibConverter;
import me.calrotia.yamlconfig.ConfigFile;
import me.calrotia.yamlconfig.ConfigurationSection;

public class EmotesManager {
    private final Map<String, EmoteData> emotes;
    private final AnimorphBase mod;
    private final Gson GSON;

    public EmotesManager(AnimorphBase mod) {
        GSON = new GsonBuilder()
                .setLenient()
                .registerTypeAdapter(new TypeToken<Set<String>>() {
                }.getType(), new EmotesAdapter())
                .create();

        this.mod = mod;
        this.emotes = new HashMap<>();

        // load runs last because it needs GSON and mod to be assigned already.
        load();
    }

    public void load() {
        emotes.clear();
        // The "empty" key maps to null. It shows up in getEmotes and in the logged count, but
        // getEmoteById("empty") returns an empty Optional.
        emotes.put("empty", null);

        mod.getAnimationsFile().getFiles().forEach((fileName, configFile) -> {
            final String animationNamespace = configFile.getFileNameWithoutExtension();
            final String animationFilePath = configFile.getString("animation");

            // A file is logged and skipped if it has no "animation" entry, has a type that is not
            // recognised, or is Emotecraft while the emotecraft mod is absent. The lambda's return
            // moves on to the next file.
            if (animationFilePath == null) {
                AnimorphCommon.LOGGER.warn("Animation file path is missing for animation: {}", animationNamespace);
                return;
            }

            final AnimationFileType animationFileType = AnimationFileType.getByFileName(animationFilePath);
            if (animationFileType == null) {
                AnimorphCommon.LOGGER.warn("Animation file type is missing for animation: {}", animationNamespace);
                return;
            }

            if (animationFileType.isEmoteCraft() && !mod.isPlatformModLoaded("emotecraft")) {
                AnimorphCommon.LOGGER.warn("Animation '{}' is using emotecraft format but emotecraft server mod is not enabled", animationNamespace);
                return;
            }

            final File path = new File(mod.getConfigDir(), mod.getAnimationsFile().getPathName());
            final File animationFile = new File(path, animationFilePath);

            try {
                final String animationContent = animationFileType.isEmoteCraft() ?
                        EmotecraftToGeckoLibConverter.loadAndGetEmoteCraftFiles(animationFile) :
                        Files.readString(animationFile.toPath());

                if (animationContent == null) {
                    AnimorphCommon.LOGGER.warn("Error on loading animation file{}", animationFile.getName());
                    return;
                }

                final EmoteProperty emoteGlobalProperty = createAnimationProperty(animationNamespace, configFile);
                if (!animationFileType.isEmoteCraft()) {
                    // Each id from the parsed set becomes namespace:id and uses its own
                    // singleEmotes entry if it has one, else the global property. In file "dance"
                    // with ids wave and spin and properties only for wave, "dance:wave" gets
                    // wave's property and "dance:spin" gets the global one. All of a file's
                    // entries share the file content.
                    getEmoteListFromFile(animationContent).forEach(animationId -> {
                        final String emoteId = animationNamespace + ":" + animationId;
                        final EmoteProperty emoteProperty = emoteGlobalProperty.singleEmotes().getOrDefault(animationId, emoteGlobalProperty);
                        emotes.put(emoteId, new EmoteData(emoteId, emoteProperty, animationContent, animationFileType));
                    });
                } else {
                    // Emotecraft content becomes a single entry keyed by the bare namespace, with
                    // no colon suffix.
                    emotes.put(animationNamespace, new EmoteData(animationNamespace, emoteGlobalProperty, animationContent, animationFileType));
                }
            } catch (IOException | RuntimeException e) {
                AnimorphCommon.LOGGER.warn("error on loading animation file{}", animationFile.getName());
                AnimorphCommon.LOGGER.warn(e.getMessage());
            }
        });

        AnimorphCommon.LOGGER.info("Loaded {} animations", emotes.size());
    }

    public EmoteProperty createAnimationProperty(String animationId, ConfigFile configFile) {
        ConfigurationSection globalProperties = configFile.getConfigurationSection("properties");
        return createAnimationProperty(animationId, globalProperties);
    }

    /**
     * With no section, only EmoteProperty(animationId) is built. Otherwise controller exceptions
     * are lowercased into a set, so "Arm" and "arm" count as one entry. Each key under emotes is
     * parsed recursively if it has its own properties subsection; keys without one are left out of
     * singleEmotes.
     */
    private EmoteProperty createAnimationProperty(String animationId, ConfigurationSection configFile) {
        if (configFile == null) return new EmoteProperty(animationId);

        boolean freeze = configFile.getBoolean("freeze");
        boolean stopOnDeath = configFile.getBoolean("stop.on_death");
        boolean stopOnHurt = configFile.getBoolean("stop.on_hurt");
        boolean override = configFile.getBoolean("override");

        final Set<String> controllersExceptions = configFile.getStringList("controller_exceptions").stream().map(String::toLowerCase).collect(Collectors.toSet());

        Map<String, String> layerEmotes = new HashMap<>();
        ConfigurationSection layerEmotesSection = configFile.getConfigurationSection("layer_emotes");
        if (layerEmotesSection != null) {
            layerEmotesSection.getKeys(false).forEach(layerId -> {
                layerEmotes.put(layerId, layerEmotesSection.getString(layerId));
            });
        }

        Map<String, EmoteProperty> singleEmotes = new HashMap<>();
        ConfigurationSection emotesSection = configFile.getConfigurationSection("emotes");
        if (emotesSection != null) {
            emotesSection.getKeys(false).forEach(emoteId -> {
                ConfigurationSection emoteSection = emotesSection.getConfigurationSection(emoteId + ".properties");

                if (emoteSection == null) return;

                singleEmotes.put(emoteId, createAnimationProperty(emoteId, emoteSection));
            });
        }

        return new EmoteProperty(animationId, freeze, stopOnDeath, stopOnHurt, controllersExceptions, singleEmotes, layerEmotes, override);
    }

    /**
     * Ensures a parser folder exists under the animations directory, then leaves the conversion
     * and the writing to EmotecraftToGeckoLibConverter.
     */
    public void parserAndSaveEmoteCraftAnimation(EmoteData emoteData) {
        final File path = new File(mod.getConfigDir(), mod.getAnimationsFile().getPathName());
        final File parserPath = new File(path, "parser");

        if (!parserPath.exists()) parserPath.mkdirs();

        EmotecraftToGeckoLibConverter.saveGeckoLibAnimation(emoteData, parserPath);
    }


    public Map<String, EmoteData> getEmotes() {
        return emotes;
    }

    public Optional<EmoteData> getEmoteById(String id) {
        return Optional.ofNullable(emotes.get(id));
    }

    /**
     * The Gson instance has EmotesAdapter registered for Set<String>, and that adapter turns the
     * animation JSON into the set of animation ids.
     */
    private Set<String> getEmoteListFromFile(String animationContent) {
        return GSON.fromJson(animationContent, new TypeToken<Set<String>>() {
        }.getType());
    }
}
