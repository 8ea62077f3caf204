/*
 * Builds the emote registry from the animation config files: each config names an animation file,
 * which is read from the animations folder and paired with properties parsed from the config's
 * properties section. load() clears and refills the shared emotes map, and the constructor runs it
 * once. Each config is handled on its own, so a missing path, an unknown file type, a disabled
 * emotecraft plugin or a read or parse error skips only that config. Emotecraft files register one
 * emote under the namespace; other files register one emote per id that the Gson adapter extracts.
 */
package me.calrotia.animorph.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.adapter.EmotesAdapter;
import me.calrotia.animorph.common.constants.AnimationFileType;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.EmoteProperty;
import me.calrotia.animorph.config.ConfigFile;
import me.calrotia.animorph.utils.EmotecraftToGeckoLibConverter;

import org.bukkit.configuration.ConfigurationSection;

public class EmotesManager {
    /**
     * Keyed by emote id. It keeps an "empty" key mapped to null, so a lookup of that key gives an
     * empty Optional even though the key exists and counts toward the size.
     */
    private final Map<String, EmoteData> emotes;
    private final Animorph plugin;
    
    /**
     * getEmoteListFromFile relies on this registration: asking for a Set<String> routes the whole
     * animation file through EmotesAdapter.
     */
    private final Gson GSON = new GsonBuilder()
            .setLenient()
            .registerTypeAdapter(new TypeToken<Set<String>>() {
            }.getType(), new EmotesAdapter())
                .create();
    
    public EmotesManager(Animorph plugin) {
        this.plugin = plugin;
        this.emotes = new HashMap<>();
        
        load();
    }
    
    public void load() {
        // Clearing first lets load() act as a reload, and "empty" is put back every time.
        this.emotes.clear();
        this.emotes.put("empty", null);
        
        plugin.getAnimationsFile().getFiles().forEach((fileName, configFile) -> {
            final String animationNamespace = configFile.getFileNameWithoutExtension();
            final String animationFilePath = configFile.getString("animation");
            
            // A return inside the lambda skips only this config; forEach goes on with the rest.
            if (animationFilePath == null) {
                plugin.getLogger().warning("Emote file path is missing for animation: " + animationNamespace);
                return;
            }
            
            final AnimationFileType animationFileType = AnimationFileType.getByFileName(animationFilePath);
            
            if (animationFileType == null) {
                plugin.getLogger().warning("Animation file type is missing for emote: " + animationNamespace);
                return;
            }
            
            // Emotecraft-format files are registered only while the server's "emotecraft" plugin
            // is enabled.
            if (animationFileType.isEmoteCraft() && !plugin.getServer().getPluginManager().isPluginEnabled("emotecraft")) {
                plugin.getLogger().warning("Emote '" + animationNamespace + "' is using emotecraft format but emotecraft plugin is not enabled");
                return;
            }
            
            final File path = new File(plugin.getDataFolder(), plugin.getAnimationsFile().getPathName());
            final File animationFile = new File(path, animationFilePath);
            
            try {
                // Emotecraft files go through the converter; any other type is read verbatim.
                final String animationContent = animationFileType.isEmoteCraft()
                        ? EmotecraftToGeckoLibConverter.loadAndGetEmoteCraftFiles(animationFile)
                        : Files.readString(animationFile.toPath());
                
                if (animationContent == null) {
                    plugin.getLogger().warning("Error on loading emote file" + animationFile.getName());
                    return;
                }
                
                // Built once per config and shared by every emote from it, unless an
                // emotes.<id>.properties override exists.
                final EmoteProperty emoteGlobalProperty = createAnimationProperty(animationNamespace, configFile);
                
                if (!animationFileType.isEmoteCraft()) {
                    final Set<String> emoteList = getEmoteListFromFile(animationContent);
                    emoteList.forEach(animationId -> {
                        // For example, config "dance" whose file yields wave and spin registers
                        // "dance:wave" and "dance:spin", each carrying the whole file content; an
                        // id with its own override takes that instead of the global property.
                        final String emoteId = animationNamespace + ":" + animationId;
                        final EmoteProperty emoteProperty = emoteGlobalProperty.singleEmotes().getOrDefault(animationId, emoteGlobalProperty);
                        emotes.put(emoteId, new EmoteData(emoteId, emoteProperty, animationContent, animationFileType));
                    });
                } else {
                    // Emotecraft content is stored once, under the bare namespace with no ":"
                    // suffix.
                    emotes.put(animationNamespace, new EmoteData(animationNamespace, emoteGlobalProperty, animationContent, animationFileType));
                }
            } catch (IOException | JsonParseException e) {
                plugin.getLogger().warning("error on loading emote file" + animationFile.getName());
                plugin.getLogger().warning(e.getMessage());
            }
        });
        
        plugin.getLogger().info("Loaded " + emotes.size() + " emotes");
    }
    
    public EmoteProperty createAnimationProperty(String animationId, ConfigFile configFile) {
        final ConfigurationSection globalProperties = configFile.getConfigurationSection("properties");
        return createAnimationProperty(animationId, globalProperties);
    }
    
    /**
     * Recursive: the same keys are read from the global section and, through
     * emotes.<id>.properties, from each override, which can hold its own emotes subsection. With
     * Bukkit's getters, absent booleans read as false and an absent list reads as empty. A null
     * section gives a default property carrying only the id.
     */
    private EmoteProperty createAnimationProperty(final String animationId, final ConfigurationSection configFile) {
        if (configFile == null) return new EmoteProperty(animationId);
        
        final boolean freeze = configFile.getBoolean("freeze");
        final boolean stopOnDeath = configFile.getBoolean("stop.on_death");
        final boolean stopOnHurt = configFile.getBoolean("stop.on_hurt");
        // Exception names are lower-cased and de-duplicated into a set.
        final Set<String> controllersExceptions = configFile.getStringList("controller_exceptions").stream().map(String::toLowerCase).collect(Collectors.toSet());
        
        final Map<String, String> layerEmotes = new HashMap<>();
        final ConfigurationSection layerEmotesSection = configFile.getConfigurationSection("layer_emotes");
        if (layerEmotesSection != null)
            layerEmotesSection.getKeys(false).forEach(layerId -> layerEmotes.put(layerId, layerEmotesSection.getString(layerId)));
        
        final Map<String, EmoteProperty> singleEmotes = new HashMap<>();
        final ConfigurationSection emotesSection = configFile.getConfigurationSection("emotes");
        
        if (emotesSection != null) {
            emotesSection.getKeys(false).forEach(emoteId -> {
                // Entries without a properties subsection are skipped, so those emotes keep the
                // global property.
                final ConfigurationSection emoteSection = emotesSection.getConfigurationSection(emoteId + ".properties");
                if (emoteSection == null) return;
                singleEmotes.put(emoteId, createAnimationProperty(emoteId, emoteSection));
            });
        }
        
        return new EmoteProperty(animationId, freeze, stopOnDeath, stopOnHurt, controllersExceptions, singleEmotes, layerEmotes);
    }
    
    /**
     * Creates the parser subfolder of the animations folder if needed, then has the converter
     * write a GeckoLib version of the emote into it.
     */
    public void parserAndSaveEmoteCraftAnimation(EmoteData emoteData) {
        final File path = new File(plugin.getDataFolder(), plugin.getAnimationsFile().getPathName());
        final File parserPath = new File(path, "parser");
        
        if (!parserPath.exists())
            parserPath.mkdirs();
        
        EmotecraftToGeckoLibConverter.saveGeckoLibAnimation(emoteData, parserPath);
    }
    
    /**
     * Returns the live map, not a copy.
     */
    public Map<String, EmoteData> getEmotes() {
        return emotes;
    }
    
    public Optional<EmoteData> getAnimationById(String id) {
        return Optional.ofNullable(emotes.get(id));
    }
    
    private Set<String> getEmoteListFromFile(final String animationContent) {
        return GSON.fromJson(animationContent, new TypeToken<Set<String>>() {
        }.getType());
    }
}
