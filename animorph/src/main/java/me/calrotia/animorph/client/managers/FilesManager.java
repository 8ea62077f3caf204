package me.calrotia.animorph.client.managers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.constants.FileType;
import me.calrotia.animorph.common.AnimorphCommon;

/**
 * Manager for handling files in the Animorph system.
 * <p>
 * FilesManager is responsible for loading and managing files, including
 * models, textures, and animations.
 */
public class FilesManager {
    /** Map of file types to their corresponding file directories */
    private final Map<FileType, File> files;

    /**
     * Creates a new files manager.
     */
    public FilesManager() {
        this.files = new HashMap<>();
        // The map must exist before generateFile fills it.
        this.generateFile();
    }

    /**
     * Loads all files from the file directory.
     * <p>
     * This method loads models, textures, and animations from the file directory.
     */
    public void loadFileResources() {
        // The map is a HashMap, so the order in which models, animations and textures load is not
        // fixed.
        files.forEach((fileType, file) -> {
            // listFiles returns null when the path is not a readable directory, and that type is
            // then skipped.
            File[] files = file.listFiles();
            if (files == null) return;

            for (File fileInDirectory : files)
                loadFile(fileInDirectory, fileType);
        });
    }

    /**
     * Loads a single file from the file directory.
     * <p>
     * This method loads a single file, whether it's a model, texture, or animation.
     *
     * @param fileInDirectory  The file to load
     * @param fileType         The type of file (model, texture, or animation)
     */
    private void loadFile(File fileInDirectory, FileType fileType) {
        // Subdirectories keep the top-level type. Models and animations are keyed by bare file
        // name, so equal names in two subfolders overwrite each other, in listFiles order.
        if(fileInDirectory.isDirectory()) {
            File[] files = fileInDirectory.listFiles();
            if (files == null) return;

            for (File fileInDirectory1 : files)
                loadFile(fileInDirectory1, fileType);

            return;
        }

        try{
            String id = fileInDirectory.getName();

            switch (fileType) {
                case MODELS -> {
                    // The suffix check is case-sensitive, so "wolf.GEO.JSON" is rejected.
                    if (!id.endsWith(".geo.json")) {
                        AnimorphCommon.LOGGER.warn("Model file not found: {}", id);
                        return;
                    }

                    File modelFile = new File(fileInDirectory.getParent(), id);
                    String modelObject = Files.readString(modelFile.toPath());
                    // Removes every occurrence, so "wolf.geo.json" becomes "wolf".
                    id = id.replace(".geo.json", "");

                    AnimorphClient.getModelsManager().registerModel(id, modelObject);
                }
                case ANIMATIONS -> {
                    if (!id.endsWith(".animation.json")) {
                        AnimorphCommon.LOGGER.warn("Animation file not found: {}", id);
                        return;
                    }

                    File animationFile = new File(fileInDirectory.getParent(), id);
                    String animationObject = Files.readString(animationFile.toPath());
                    id = id.replace(".animation.json", "");

                    AnimorphClient.getAnimationsManager().registerAnimation(id, animationObject);
                }
                case TEXTURES -> {
                    // Skipped silently because each .png picks up its own "<name>.png.mcmeta" at
                    // the next path.
                    if (id.endsWith(".mcmeta")) return;
                    if (!id.endsWith(".png")) {
                        AnimorphCommon.LOGGER.warn("Texture file not found: {}", id);
                        return;
                    }

                    Path texturePath = new File(fileInDirectory.getParent(), id).toPath();
                    Path textureAnimationPath = new File(fileInDirectory.getParent(), id + ".mcmeta").toPath();

                    // Normalises Windows separators so the "textures/" search matches on every
                    // platform.
                    String textureIdPath = texturePath.toString().replace("\\", "/");
                    // The base path is relative and already contains "textures/", so the first
                    // match is the base folder. For example,
                    // "config/animorph/textures/mobs/wolf.png" gives "mobs/wolf.png".
                    int index = textureIdPath.indexOf("textures/");

                    if (index == -1) {
                        AnimorphCommon.LOGGER.warn("Texture file not found in textures folder: {}", id);
                        return;
                    }

                    String result = textureIdPath.substring(index + "textures/".length());

                    AnimorphCommon.LOGGER.info("Registering texture path: {}", result);

                    AnimorphClient.getTexturesManager().registerClientTextures(result, texturePath, textureAnimationPath);
                }
            }

            // This is not reached for files rejected by the early returns above.
            AnimorphCommon.LOGGER.info("File loaded: {}", fileInDirectory.getName());
        }
        catch (IOException e) {
            // Only IOException is caught here. Runtime errors from parsing or registration
            // propagate out of loadFileResources and stop the remaining files.
            AnimorphCommon.LOGGER.warn("Error loading file {}", fileInDirectory.getName());
        }
    }

    /**
     * Generates the necessary directories for storing files.
     * <p>
     * This method creates the necessary directories for storing models, textures, and animations.
     */
    private void generateFile() {
        // Resolved against the process working directory.
        File path = new File("config/animorph");
        String uri = path.toPath().toString();

        AnimorphCommon.sendOptionalLogger(logger -> logger.info("Path: {}", uri));

        if(!path.exists()){
            // The mkdirs result is ignored. If creation fails, listFiles later returns null and
            // that type is skipped.
            path.mkdirs();
        }

        List<File> fileList = Arrays.asList(
                new File(uri + "/models"),
                new File(uri + "/animations"),
                new File(uri + "/textures")
        );

        fileList.forEach((file) -> {
            if(!file.exists()){
                file.mkdirs();
            }
            // Upper-cases the directory name, so "models" maps to MODELS. A name with no matching
            // FileType constant throws IllegalArgumentException from the constructor.
            FileType fileType = FileType.valueOf(file.getName().toUpperCase(Locale.ROOT));
            files.put(fileType, file);
        });
    }
}
