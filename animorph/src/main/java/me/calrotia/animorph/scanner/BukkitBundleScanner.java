/*
 * Finds model bundles shipped inside other plugins' jars and registers them with the models
 * manager. For each loaded JavaPlugin, it locates the jar through reflection and collects entries
 * under animorph/models ending in .yml. If any exist, it loads and sorts those configs, then
 * parses each into the manager's bundle sink. Referenced models, animations and textures are
 * resolved from sibling folders of the same jar. Failures are logged per jar or per model and
 * skipped, so one broken bundle does not stop the rest.
 */
package me.calrotia.animorph.scanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.managers.ModelsManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Scans all loaded {@link JavaPlugin}s for jars that contain {@code animorph/models/*.yml}
 * entries and registers them as bundle models.
 */
public class BukkitBundleScanner implements IBundleScanner<ModelsManager> {

    /**
     * Group 1 is the path relative to the models folder, and since .+ also matches slashes,
     * subfolders are kept: "animorph/models/pets/cat.yml" yields "pets/cat.yml".
     */
    private static final Pattern CONFIG_ENTRY_PATTERN =
            Pattern.compile("^animorph/models/(.+\\.yml)$");

    /** Scans all loaded plugins and registers any bundle morphs found. */
    @Override
    public void scan(ModelsManager mgr) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (!(plugin instanceof JavaPlugin javaPlugin)) continue;

            // Lowercased with Locale.ROOT so the id does not change with the server's default
            // locale.
            String sourceId = plugin.getName().toLowerCase(Locale.ROOT);
            File pluginFile = getPluginFile(javaPlugin);
            if (pluginFile == null) continue;

            // The loaders built in scanJar capture this jar, so all loading and parsing must
            // finish before scanJar returns and the try block closes it.
            try (JarFile jar = new JarFile(pluginFile)) {
                scanJar(jar, sourceId, mgr);
            } catch (IOException e) {
                AnimorphCommon.LOGGER.warn("[Animorph] [source:{}] Could not open plugin jar: {}", sourceId, e.getMessage());
            }
        }
    }

    private void scanJar(JarFile jar, String sourceId, ModelsManager mgr) {
        // Collect config entries inside the jar
        List<String> morphIds = new ArrayList<>();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            Matcher m = CONFIG_ENTRY_PATTERN.matcher(entry.getName());
            if (m.matches()) {
                morphIds.add(m.group(1));
            }
        }
        // Jars without any model entries are skipped before any loader or parser is built.
        if (morphIds.isEmpty()) return;

        // Prepare resource loaders
        ResourceLoader modelsLoader = relPath ->
                openJarEntry(jar, "animorph/models/" + relPath);
        // Each loader prefixes its own folder to a relative path, for example "wolf.png" through
        // the textures loader opens "animorph/textures/wolf.png", and a missing entry fails with
        // an IOException.
        ResourceLoader animationsLoader = relPath ->
                openJarEntry(jar, "animorph/animations/" + relPath);
        ResourceLoader texturesLoader = relPath ->
                openJarEntry(jar, "animorph/textures/" + relPath);
        // YAML parsing: wrap Bukkit YamlConfiguration inside BukkitConfigSectionAdapter
        ModelConfigParser.ConfigTextParser textParser = yamlText -> {
            // Any YAML syntax error from loadFromString propagates out of this parser to the
            // caller.
            YamlConfiguration cfg = new YamlConfiguration();
            cfg.loadFromString(yamlText);
            return new BukkitConfigSectionAdapter(cfg);
        };

        // Load and sort all configs before parsing them
        List<ModelConfigParser.ParsedMorph> sortedMorphIds =
                ModelConfigParser.loadAndSort(morphIds, sourceId, modelsLoader, textParser, AnimorphCommon.LOGGER);

        ModelRegistrySink registry = mgr.asBundleRegistrySink();
        for (ModelConfigParser.ParsedMorph parsedMorph : sortedMorphIds) {
            try {
                // Each model is parsed inside its own try, so an exception only logs a warning
                // naming the source and model id.
                ModelConfigParser.parse(
                        parsedMorph.modelId(), sourceId,
                        parsedMorph.config(),
                        modelsLoader, animationsLoader, texturesLoader,
                        registry, true, AnimorphCommon.LOGGER);
            } catch (Exception e) {
                AnimorphCommon.LOGGER.warn("[Animorph] [bundle:{}/{}] Failed to parse bundle: {}", sourceId, parsedMorph.modelId(), e.getMessage());
            }
        }
    }

    /** Opens an entry inside the jar as an {@link InputStream}, throwing {@link IOException} if absent. */
    private static InputStream openJarEntry(JarFile jar, String path) throws IOException {
        // getJarEntry returns null for an absent path, which is turned into an IOException so
        // callers see an ordinary load failure.
        JarEntry e = jar.getJarEntry(path);
        if (e == null) throw new IOException("Entry not found in jar: " + path);
        return jar.getInputStream(e);
    }

    /** Returns the plugin file via reflection, or null if it cannot be obtained. */
    private static File getPluginFile(JavaPlugin plugin) {
        try {
            // getFile is looked up on JavaPlugin itself and made accessible. Any failure here
            // yields null, which makes scan skip that plugin.
            Method getFileMethod = JavaPlugin.class.getDeclaredMethod("getFile");
            getFileMethod.setAccessible(true);
            return (File) getFileMethod.invoke(plugin);
        } catch (Exception e) {
            AnimorphCommon.LOGGER.warn("[Animorph] Could not obtain file for plugin '{}': {}", plugin.getName(), e.getMessage());
            return null;
        }
    }
}
