/*
 * Tests ConfigFile and ConfigFiles against YAML in a temporary folder. Values set and saved by one
 * ConfigFile are read by a fresh one, dotted paths reach into nested sections from the file or
 * from a section, reload rereads the file, and ConfigFiles gathers .yml files from a folder tree,
 * picking up new ones on reloadFiles.
 */
package me.calrotia.yamlconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigFileTest {
    private static final Logger LOGGER = LoggerFactory.getLogger("test");

    @TempDir
    Path dir;

    @Test
    void setSaveReloadRoundTrips() {
        ConfigFile config = new ConfigFile(LOGGER, dir.toFile(), "config");
        // Nothing has been written yet, so the config starts without this key.
        assertFalse(config.contains("placeholder-check-interval"));
        // Dotted keys create the nested sections on set.
        config.set("placeholder-check-interval", 20);
        config.set("properties.first_person.model.offset.x", 1.5);
        config.save();

        ConfigFile reloaded = new ConfigFile(LOGGER, dir.toFile(), "config");
        // The 20 set as an int reads back as a long; the default 5 is unused because the key
        // exists.
        assertEquals(20L, reloaded.getLong("placeholder-check-interval", 5L));
        assertEquals(1.5, reloaded.getConfigurationSection("properties.first_person").getDouble("model.offset.x"));
        // Shallow keys list only the two top-level names; deep keys also list each intermediate
        // path such as properties.first_person.model.offset.
        assertEquals(Set.of("placeholder-check-interval", "properties"), reloaded.getKeys(false));
        assertTrue(reloaded.getKeys(true).contains("properties.first_person.model.offset"));
        // A missing key reads as null.
        assertNull(reloaded.getString("model-on-join"));
        assertEquals("config", reloaded.getFileNameWithoutExtension());
    }

    @Test
    void sectionsReadDottedKeysListsAndScalars() throws Exception {
        Files.writeString(dir.resolve("dance.yml"), """
                animation: dance.animation.json
                properties:
                  stop:
                    on_death: true
                  controller_exceptions: [Walk, idle]
                  emotes:
                    animation.dance.spin:
                      properties:
                        freeze: "true"
                """);
        ConfigFile file = new ConfigFile(LOGGER, dir.toFile(), "dance");
        ConfigurationSection properties = file.getConfigurationSection("properties");
        assertTrue(properties.getBoolean("stop.on_death"));
        assertEquals(List.of("Walk", "idle"), properties.getStringList("controller_exceptions"));
        // A missing list reads as an empty list, not null.
        assertEquals(List.of(), properties.getStringList("missing"));
        // The key animation.dance.spin holds dots yet a dotted path runs through it, and the
        // quoted "true" reads as a boolean.
        assertTrue(properties.getConfigurationSection("emotes").getConfigurationSection("animation.dance.spin.properties").getBoolean("freeze"));
        // A scalar is not a section, so the lookup gives null.
        assertNull(file.getConfigurationSection("animation"));

        Files.writeString(dir.resolve("dance.yml"), "animation: other.json\n");
        // Rereads the file, which now holds only the new animation value.
        file.reload();
        assertEquals("other.json", file.getString("animation"));
    }

    @Test
    void configFilesSeesNestedFiles() throws Exception {
        Path models = dir.resolve("models");
        Files.createDirectories(models.resolve("animals"));
        Files.writeString(models.resolve("fox.yml"), "display_name: Fox\n");
        Files.writeString(models.resolve("animals/cat.yml"), "display_name: Cat\n");
        Files.writeString(models.resolve("fox.geo.json"), "{}");

        // Works on the models subfolder of the given root.
        ConfigFiles files = new ConfigFiles(LOGGER, dir.toFile(), "models");
        files.loadFiles();
        // Keys are paths relative to that folder with forward slashes; the .json file is left out.
        assertEquals(Set.of("fox.yml", "animals/cat.yml"), files.getFiles().keySet());
        assertEquals("Cat", files.getFiles().get("animals/cat.yml").getString("display_name"));
        assertEquals("models", files.getPathName());

        Files.writeString(models.resolve("wolf.yml"), "display_name: Wolf\n");
        // Files added after the first load appear after reloadFiles.
        files.reloadFiles();
        assertEquals(3, files.getFiles().size());
        // mkdir must succeed before the check runs; a fresh ConfigFiles on an empty folder holds
        // no files.
        assertTrue(new File(dir.toFile(), "animations").mkdir() && new ConfigFiles(LOGGER, dir.toFile(), "animations").getFiles().isEmpty());
    }
}
