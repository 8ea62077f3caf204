/*
 * Finds every file ending in .yml under one folder and holds a ConfigFile for each, loaded on
 * creation. Nothing is found until loadFiles runs. reloadFiles empties the map first, so files
 * deleted since the last load drop out. A failure while walking the folder is logged and leaves
 * the files found before it.
 */
package me.calrotia.yamlconfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Every {@code .yml} file under {@code <dir>/<pathName>}, sub-folders included, keyed by its path
 * relative to that folder ("fox.yml", "animals/cat.yml"). The folder is created when missing.
 */
public class ConfigFiles {
    private final Logger logger;
    private final File folder;
    private final String pathName;
    /**
     * Filled from the sorted walk, so iteration follows path order.
     */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();

    public ConfigFiles(Logger logger, File dir, String pathName) {
        this.logger = logger;
        this.folder = new File(dir, pathName);
        this.pathName = pathName;
    }

    public void loadFiles() {
        Path root = folder.toPath();
        try {
            Files.createDirectories(root);
            List<Path> ymlFiles;
            try (Stream<Path> walk = Files.walk(root)) {
                // The .yml test is case-sensitive, so "fox.YML" is skipped. The sorting makes key
                // order the same on every load.
                ymlFiles = walk.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".yml")).sorted().toList();
            }
            for (Path path : ymlFiles) {
                // Separators become '/', so a key is "animals/cat.yml" on every platform.
                String key = root.relativize(path).toString().replace(File.separatorChar, '/');
                files.put(key, new ConfigFile(logger, path.toFile()));
            }
        } catch (IOException e) {
            logger.error("Could not read the folder {}: {}", folder, e.getMessage());
        }
    }

    public void reloadFiles() {
        // Without clearing, entries for deleted files would remain beside the new ones.
        files.clear();
        loadFiles();
    }

    public Map<String, ConfigFile> getFiles() {
        // This is a read-only view of the live map, so it shows later reloads too.
        return Collections.unmodifiableMap(files);
    }

    public String getPathName() {
        return pathName;
    }
}
