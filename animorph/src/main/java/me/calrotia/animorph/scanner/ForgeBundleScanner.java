/*
 * Walks every loaded Forge mod and treats its jar as a file-system root. If the jar has an
 * animorph/models/ directory containing at least one .yml file, those paths go to
 * ModelConfigParser, which orders them and parses each into the manager's registry sink. Each mod
 * is handled separately: a failure to reach its mod file or jar root is logged and only that mod
 * is skipped. Each parse error is logged per model, so one bad file does not stop the rest.
 * Models, animations and textures are read through three ResourceLoader lambdas, each resolving
 * relative paths under its own folder in that jar.
 */
package me.calrotia.animorph.scanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.managers.ModelsManager;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Scans every loaded Forge mod's jar for {@code animorph/models/} bundles.
 *
 * <p>Each mod's jar is accessed via {@link ModFile#getSecureJar()} and treated
 * as a virtual directory root.
 */
public class ForgeBundleScanner implements IBundleScanner<ModelsManager> {

    private static final String MODELS_ROOT    = "animorph/models/";
    private static final String ANIMATIONS_ROOT = "animorph/animations/";
    private static final String TEXTURES_ROOT   = "animorph/textures/";

    @Override
    public void scan(ModelsManager mgr) {
        for (IModInfo modInfo : ModList.get().getMods()) {
            String sourceId = modInfo.getModId();

            ModFile modFile;
            try {
                // Any exception here, including a mod with no file entry or a file that is not a
                // ModFile, lands in the catch and skips that mod.
                modFile = (ModFile) ModList.get().getModFileById(sourceId).getFile();
            } catch (Exception e) {
                AnimorphCommon.LOGGER.warn("[Animorph] [source:{}] Could not obtain mod file: {}", sourceId, e.getMessage());
                continue;
            }

            Path jarRoot;
            try {
                jarRoot = modFile.getSecureJar().getRootPath();
            } catch (Exception e) {
                AnimorphCommon.LOGGER.warn("[Animorph] [source:{}] Could not obtain jar root path: {}", sourceId, e.getMessage());
                continue;
            }

            Path modelsRoot = jarRoot.resolve(MODELS_ROOT);
            // Mods without the folder are skipped without a log line.
            if (!Files.isDirectory(modelsRoot)) continue;

            List<String> morphIds = listMorphIds(modelsRoot, sourceId);
            // A listing failure also gives an empty list, since listMorphIds logs the error and
            // returns whatever it had collected.
            if (morphIds.isEmpty()) continue;

            Path animationsRoot = jarRoot.resolve(ANIMATIONS_ROOT);
            Path texturesRoot   = jarRoot.resolve(TEXTURES_ROOT);

            // Paths from listMorphIds are relative to modelsRoot, so this loader resolves them
            // against the same root.
            ResourceLoader modelsLoader    = relPath -> Files.newInputStream(modelsRoot.resolve(relPath));
            ResourceLoader animationsLoader = relPath -> Files.newInputStream(animationsRoot.resolve(relPath));
            ResourceLoader texturesLoader   = relPath -> Files.newInputStream(texturesRoot.resolve(relPath));

            List<ModelConfigParser.ParsedMorph> sortedMorphIds = ModelConfigParser.loadAndSort(
                    morphIds, sourceId, modelsLoader, ModelConfigParser.snakeYamlTextParser(), AnimorphCommon.LOGGER);

            ModelRegistrySink registry = mgr.asBundleRegistrySink();

            // Parsing follows the order loadAndSort returned, and each model has its own try so a
            // throw moves on to the next one.
            for (ModelConfigParser.ParsedMorph parsedMorph : sortedMorphIds) {
                try {
                    ModelConfigParser.parse(
                            parsedMorph.modelId(),
                            sourceId,
                            parsedMorph.config(),
                            modelsLoader,
                            animationsLoader,
                            texturesLoader,
                            registry,
                            true,
                            AnimorphCommon.LOGGER);
                } catch (Exception e) {
                    AnimorphCommon.LOGGER.warn("[Animorph] [bundle:{}/{}] Failed to parse bundle: {}", sourceId, parsedMorph.modelId(), e.getMessage());
                }
            }
        }
    }

    private List<String> listMorphIds(Path modelsRoot, String sourceId) {
        List<String> result = new ArrayList<>();
        // Files.walk descends into subfolders, so nested .yml files count too; try-with-resources
        // closes the stream.
        try (Stream<Path> stream = Files.walk(modelsRoot)) {
            stream.filter(p -> !Files.isDirectory(p) && p.getFileName().toString().endsWith(".yml"))
                    .forEach(p -> result.add(modelsRoot.relativize(p).toString().replace('\\', '/')));
        } catch (IOException e) {
            AnimorphCommon.LOGGER.warn("[Animorph] [source:{}] Could not list {}: {}", sourceId, MODELS_ROOT, e.getMessage());
        }
        return result;
    }
}
