package me.calrotia.animorph.scanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.managers.ModelsManager;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Scans all loaded Fabric mods for an {@code animorph/models/} directory and
 * registers whatever morphs those mods ship via {@link ModelConfigParser}.
 *
 * <p>Each mod's {@code animorph/models/} is resolved with
 * {@link ModContainer#findPath(String)}; animations and textures are read from
 * {@code animorph/animations/} and {@code animorph/textures/} of the same mod.</p>
 */

public class FabricBundleScanner implements IBundleScanner<ModelsManager> {

    /**
     * Each mod is handled independently, so a mod without morphs or with broken ones does not stop
     * the others from being scanned.
     */
    @Override
    public void scan(ModelsManager mgr) {
        for (ModContainer modContainer : FabricLoader.getInstance().getAllMods()) {
            String sourceId = modContainer.getMetadata().getId();

            Optional<Path> modelsRootOpt = modContainer.findPath("animorph/models/");
            if (modelsRootOpt.isEmpty()) {
                continue; // mod doesn't bundle any animorph morphs — normal, not an error
            }
            Path modelsRoot = modelsRootOpt.get();

            List<String> morphIds = listMorphIds(modelsRoot, sourceId);
            // An empty folder, or one whose listing failed, gives nothing to register.
            if (morphIds.isEmpty()) {
                continue;
            }

            // Animation and texture paths are resolved relative to their own roots;
            // a missing root only fails when a morph actually requests a file from it.
            Optional<Path> animationsRootOpt = modContainer.findPath("animorph/animations/");
            Optional<Path> texturesRootOpt = modContainer.findPath("animorph/textures/");

            // Relative ids such as "sub/wolf.yml" resolve against this mod's own models root. Each
            // lambda captures only the current mod's roots.
            ResourceLoader modelsLoader = relPath -> Files.newInputStream(modelsRoot.resolve(relPath));
            ResourceLoader animationsLoader = relPath -> {
                // Throwing here rather than skipping the mod lets morphs that need no animations
                // still register.
                if (animationsRootOpt.isEmpty()) throw new IOException("animorph/animations/ not found");
                return Files.newInputStream(animationsRootOpt.get().resolve(relPath));
            };
            ResourceLoader texturesLoader = relPath -> {
                if (texturesRootOpt.isEmpty()) throw new IOException("animorph/textures/ not found");
                return Files.newInputStream(texturesRootOpt.get().resolve(relPath));
            };

            // Morphs are parsed in the order loadAndSort returns, not in directory listing order.
            List<ModelConfigParser.ParsedMorph> sortedMorphIds = ModelConfigParser.loadAndSort(morphIds, sourceId, modelsLoader, ModelConfigParser.snakeYamlTextParser(), AnimorphCommon.LOGGER);

            ModelRegistrySink registry = mgr.asBundleRegistrySink();

            for (ModelConfigParser.ParsedMorph parsedMorph : sortedMorphIds) {
                // The try is per morph, so one failing file is logged and the remaining morphs of
                // the same mod still register.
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
                            AnimorphCommon.LOGGER
                    );
                } catch (Exception e) {
                    // Only the exception message is logged, without a stack trace.
                    AnimorphCommon.LOGGER.warn("[Animorph] [bundle:{}/{}] Failed to parse bundle: {}", sourceId, parsedMorph.modelId(), e.getMessage());
                }
            }
        }
    }

    /**
     * Walks {@code modelsRoot} recursively, returning every {@code .yml} as a
     * forward-slash-separated path relative to the root. A listing failure is
     * logged and yields whatever was collected so far.
     */
    private List<String> listMorphIds(Path modelsRoot, String sourceId) {
        List<String> result = new ArrayList<>();
        // try-with-resources closes the walk stream. Files.walk also yields the root itself, which
        // the directory check drops.
        try (Stream<Path> stream = Files.walk(modelsRoot)) {
            stream
                    .filter(p -> !Files.isDirectory(p) && p.getFileName().toString().endsWith(".yml"))
                    .forEach(p -> result.add(modelsRoot.relativize(p).toString().replace('\\', '/')));
        } catch (IOException e) {
            AnimorphCommon.LOGGER.warn("[Animorph] [source:{}] Could not list animorph/models/: {}", sourceId, e.getMessage());
        }
        return result;
    }

}
