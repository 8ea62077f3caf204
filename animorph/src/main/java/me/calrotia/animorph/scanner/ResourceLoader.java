package me.calrotia.animorph.scanner;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstraction over the source of a bundle's resource files (animorph/models/, animorph/animations/,
 * animorph/textures/ directories).
 */
@FunctionalInterface
public interface ResourceLoader {
    /**
     * Opens a resource stream for the given relative path.
     *
     * @param relativePath path relative to the bundle root
     * @return an open stream (caller must close)
     * @throws IOException if the resource cannot be opened
     */
    InputStream open(String relativePath) throws IOException;
}
