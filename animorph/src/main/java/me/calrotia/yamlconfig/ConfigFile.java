/*
 * Loads a YAML file into the inherited data map when constructed and on each reload, and writes
 * the map back in block style on save. Failures to read or write are logged, not thrown, so
 * callers keep whatever map the section holds.
 */
package me.calrotia.yamlconfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file: {@code <name>.yml} in a folder. A missing file reads as empty and is written on
 * save; a file that is not valid YAML is reported to the logger and reads as empty.
 */
public class ConfigFile extends AbstractConfigSection {
    private final Logger logger;
    private final File file;

    public ConfigFile(Logger logger, File dir, String name) {
        this(logger, new File(dir, name + ".yml"));
    }

    ConfigFile(Logger logger, File file) {
        this.logger = logger;
        this.file = file;
        reload();
    }

    @SuppressWarnings("unchecked")
    public void reload() {
        // The map is reset before reading. A missing file, an unreadable one, or one whose top
        // level is not a mapping therefore leaves an empty section, not the old values.
        data = new LinkedHashMap<>();
        if (!file.isFile()) {
            return;
        }
        try {
            Object loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // An empty file loads as null, and a top-level list or scalar is ignored; both leave
            // the empty map.
            if (loaded instanceof Map<?, ?> map) {
                data = (Map<String, Object>) map;
            }
        } catch (IOException | RuntimeException e) {
            logger.error("Could not read {}: {}", file, e.getMessage());
        }
    }

    public void save() {
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps as indented lines instead of inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            // The absolute form gives a parent folder even for a bare relative file name, whose
            // own getParentFile is null.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.writeString(file.toPath(), new Yaml(options).dump(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Could not save {}: {}", file, e.getMessage());
        }
    }

    public String getFileNameWithoutExtension() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The dot > 0 test keeps a name that only starts with a dot whole: "fox.yml" gives "fox",
        // and ".yml" stays ".yml".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
