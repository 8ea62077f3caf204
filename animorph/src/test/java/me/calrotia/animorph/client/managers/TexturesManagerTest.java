/*
 * Checks that TexturesManager keeps textures loaded from the client's own files apart from
 * textures a server sends, and that cleanTextures removes only the server's. One client and two
 * server registrations come before the single clean.
 */
package me.calrotia.animorph.client.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TexturesManagerTest {
    @TempDir
    Path dir;

    @Test
    void leavingAServerReleasesItsTexturesButKeepsTheClientsOwnFiles() throws Exception {
        Path png = dir.resolve("fox.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        TexturesManager textures = new TexturesManager();
        textures.registerClientTextures("fox.png", png);
        textures.registerServerTextures("wolf", "wolf.png", Files.readAllBytes(png), false);
        // A server texture keyed "fox" sits beside the client's "fox.png", and its empty byte
        // array is still registered, as the key set below shows.
        textures.registerServerTextures("fox", "fox.png", new byte[0], false);
        assertEquals(Set.of("fox.png", "wolf", "fox"), textures.getTextures().keySet());

        textures.cleanTextures();

        assertEquals(Set.of("fox.png"), textures.getTextures().keySet());
    }
}
