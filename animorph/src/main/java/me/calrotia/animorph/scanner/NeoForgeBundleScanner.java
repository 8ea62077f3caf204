/*
 * Scans every loaded mod's JAR for morph bundles and feeds them into the models manager. For each
 * mod it finds the JAR root and skips the mod when it has no animorph/models folder or no .yml
 * files there. Otherwise it builds three loaders rooted at the models, animations and textures
 * folders. It then has the parser load and order the configs, and parses each one into the
 * manager's bundle sink. A failure for one mod or one bundle is logged and skipped, and the scan
 * goes on.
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

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Bundle datapack scanner for the NeoForge platform.
 * <p>
 * Resolves the {@code animorph/models/} directory inside every loaded mod JAR
 * via the NeoForge {@link ModList} API and delegates YAML parsing to
 * {@link ModelConfigParser} with a JAR-based {@link ResourceLoader}.
 */
public class NeoForgeBundleScanner implements IBundleScanner<ModelsManager> {

    private static final String MODELS_ROOT     = "animorph/models/";
    private static final String ANIMATIONS_ROOT = "animorph/animations/";
    private static final String TEXTURES_ROOT   = "animorph/textures/";

    @Override
    public void scan(ModelsManager mgr) {
        for (IModInfo modInfo : ModList.get().getMods()) {
            String sourceId = modInfo.getModId();

            // ── Resolve the JAR file ───────────────────────────────────────────
            IModFile modFile;
            try {
                // Any exception here, for example a mod with no file, logs a warning and skips
                // only this mod.
                modFile = ModList.get().getModFileById(sourceId).getFile();
            } catch (Exception e) {
                AnimorphCommon.LOGGER.warn(
                        "[Animorph] [source:{}] Could not obtain mod file: {}", sourceId, e.getMessage());
                continue;
            }

            Path jarRoot;
            try {
                jarRoot = modFile.getSecureJar().getRootPath();
            } catch (Exception e) {
                AnimorphCommon.LOGGER.warn(
                        "[Animorph] [source:{}] Could not obtain jar root path: {}", sourceId, e.getMessage());
                continue;
            }

            Path modelsRoot = jarRoot.resolve(MODELS_ROOT);
            // Mods without this folder are skipped silently, since they hold no bundles.
            if (!Files.isDirectory(modelsRoot)) continue;

            // ── List all *.yml files under animorph/models/ ────────────────────
            List<String> morphIds = listMorphIds(modelsRoot, sourceId);
            if (morphIds.isEmpty()) continue;

            // ── Build ResourceLoaders for this JAR ────────────────────────────
            Path animationsRoot = jarRoot.resolve(ANIMATIONS_ROOT);
            Path texturesRoot   = jarRoot.resolve(TEXTURES_ROOT);

            // Each loader resolves a relative path against its own folder. For example,
            // "epic/dragon.yml" opens animorph/models/epic/dragon.yml in the JAR. The animations
            // and textures folders are not checked first, so a missing file only shows up as an
            // IOException when it is opened.
            ResourceLoader modelsLoader     = relPath -> Files.newInputStream(modelsRoot.resolve(relPath));
            ResourceLoader animationsLoader = relPath -> Files.newInputStream(animationsRoot.resolve(relPath));
            ResourceLoader texturesLoader   = relPath -> Files.newInputStream(texturesRoot.resolve(relPath));

            // ── Parse each bundle ──────────────────────────────────────────────
            List<ModelConfigParser.ParsedMorph> sortedMorphIds = ModelConfigParser.loadAndSort(
                    morphIds, sourceId, modelsLoader, ModelConfigParser.snakeYamlTextParser(), AnimorphCommon.LOGGER);

            // One sink is taken per mod and shared by all of that mod's bundles.
            ModelRegistrySink sink = mgr.asBundleRegistrySink();

            for (ModelConfigParser.ParsedMorph parsedMorph : sortedMorphIds) {
                // Catching per bundle keeps one broken config from stopping the rest of the same
                // mod.
                try {
                    ModelConfigParser.parse(
                            parsedMorph.modelId(), sourceId, parsedMorph.config(),
                            modelsLoader, animationsLoader, texturesLoader,
                            sink, true, AnimorphCommon.LOGGER);
                } catch (Exception e) {
                    AnimorphCommon.LOGGER.warn(
                            "[Animorph] [bundle:{}/{}] Failed to parse bundle: {}",
                            sourceId, parsedMorph.modelId(), e.getMessage());
                }
            }
        }
    }

    /**
     * Recursively walks {@code modelsRoot} and returns all relative paths ending in {@code .yml}.
     * The paths use forward slashes and are relative to {@code modelsRoot}
     * (e.g. {@code "dragon.yml"} or {@code "epic/dragon.yml"}).
     */
    private List<String> listMorphIds(Path modelsRoot, String sourceId) {
        List<String> result = new ArrayList<>();
        // The walk also yields modelsRoot itself and sub-folders; the directory check drops them.
        // Try-with-resources closes the stream so the JAR handles are released.
        try (Stream<Path> stream = Files.walk(modelsRoot)) {
            stream.filter(p -> !Files.isDirectory(p) && p.getFileName().toString().endsWith(".yml"))
                  .forEach(p -> result.add(modelsRoot.relativize(p).toString().replace('\\', '/')));
        } catch (IOException e) {
            // If the walk cannot start, the list stays empty and scan skips this mod.
            AnimorphCommon.LOGGER.warn(
                    "[Animorph] [source:{}] Could not list animorph/models/: {}", sourceId, e.getMessage());
        }
        return result;
    }
}
