// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public class ModContainer {
    private final ModMetadata metadata;
    private final List<Path> rootPaths;

    public ModContainer(String id, List<Path> rootPaths) {
        this.metadata = new ModMetadata(id);
        this.rootPaths = List.copyOf(rootPaths);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    // The first root path (mod folder or jar file system root) holding the file wins.
    public Optional<Path> findPath(String file) {
        for (Path root : rootPaths) {
            Path path = root.resolve(file);
            if (Files.exists(path)) {
                return Optional.of(path);
            }
        }
        return Optional.empty();
    }
}
