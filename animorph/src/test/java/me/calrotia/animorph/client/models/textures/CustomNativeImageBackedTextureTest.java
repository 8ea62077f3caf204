/*
 * Builds an animated texture from a three-frame strip and .mcmeta JSON, then steps a fake game
 * clock to see which pixel the texture shows. A stub ClientLevel on the Minecraft singleton
 * reports the gameTime field. shownAt sets that field, asks CustomNativeImageBackedTexture to
 * update the texture found by its location, and samples the top-left pixel. Each test uses its own
 * location name, and the last test covers metadata parsing alone.
 */
package me.calrotia.animorph.client.models.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An animated texture (.png with .mcmeta) shows the frame the game time has reached. */
class CustomNativeImageBackedTextureTest {
    private static final int RED = 0xFF0000FF, GREEN = 0xFF00FF00, BLUE = 0xFFFF0000; // ABGR
    /**
     * Read by the stub level on each update; shownAt writes it before calling setAndUpdate.
     */
    private long gameTime;

    @AfterEach
    void leaveTheWorld() {
        // Clears the shared level so the stub does not reach later tests.
        Minecraft.getInstance().level = null;
    }

    /** A 1x3 strip of three 1x1 frames: red, green, blue. */
    private CustomNativeImageBackedTexture texture(String name, String mcmeta) {
        NativeImage strip = new NativeImage(1, 3, false);
        strip.setPixelRGBA(0, 0, RED);
        strip.setPixelRGBA(0, 1, GREEN);
        strip.setPixelRGBA(0, 2, BLUE);
        Minecraft.getInstance().level = new ClientLevel() {
            @Override
            public long getGameTime() {
                return gameTime;
            }
        };
        return new CustomNativeImageBackedTexture(ResourceLocation.fromNamespaceAndPath("animorph", name),
                AnimationMetadataGsonAdapter.fromMcmeta(mcmeta), strip);
    }

    private int shownAt(CustomNativeImageBackedTexture texture, String name, long ticks) {
        gameTime = ticks;
        // The texture is looked up by location, so the name must match the one given to texture().
        CustomNativeImageBackedTexture.setAndUpdate(ResourceLocation.fromNamespaceAndPath("animorph", name));
        return texture.getPixels().getPixelRGBA(0, 0);
    }

    @Test
    void listedFramesPlayInTheirOrderForTheirOwnOrTheDefaultTime() {
        // Frame 7 is past the image's last frame and is dropped.
        var texture = texture("listed", "{\"animation\": {\"frametime\": 2, \"frames\": [2, {\"index\": 0, \"time\": 4}, 7]}}");
        // Before any update the first listed frame, index 2, is shown. The listed frames take 2
        // ticks (the default) and 4 ticks, a 6-tick cycle: tick 1 is still index 2, ticks 2 to 5
        // show index 0, and tick 6 wraps back to index 2.
        assertEquals(BLUE, texture.getPixels().getPixelRGBA(0, 0));
        assertEquals(BLUE, shownAt(texture, "listed", 1));
        assertEquals(RED, shownAt(texture, "listed", 2));
        assertEquals(RED, shownAt(texture, "listed", 5));
        assertEquals(BLUE, shownAt(texture, "listed", 6));
    }

    @Test
    void withoutAFrameListEveryFrameShowsOneTickAndInterpolationBlendsTheNext() {
        var stepped = texture("all", "{\"animation\": {}}");
        // With no list each of the three frames lasts 1 tick, so tick 1 shows index 1 and tick 5
        // shows 5 mod 3 = 2.
        assertEquals(GREEN, shownAt(stepped, "all", 1));
        assertEquals(BLUE, shownAt(stepped, "all", 5));

        var blended = texture("blended", "{\"animation\": {\"frametime\": 2, \"interpolate\": true}}");
        // At frametime 2, tick 3 is one tick into frame 1's two, so green and blue mix evenly,
        // which in ABGR gives blue and green bytes of 0x80.
        assertEquals(0xFF808000, shownAt(blended, "blended", 3)); // half green, half blue
    }

    @Test
    void metadataWithoutAnAnimationIsNoneAndABadFrameIsRefused() {
        // A file with no animation section gives null rather than an empty animation.
        assertNull(AnimationMetadataGsonAdapter.fromMcmeta("{\"texture\": {\"blur\": true}}"));
        // A zero frametime, and a frame object that lacks an index, both throw JsonParseException.
        assertThrows(JsonParseException.class, () -> AnimationMetadataGsonAdapter.fromMcmeta("{\"animation\": {\"frametime\": 0}}"));
        assertThrows(JsonParseException.class, () -> AnimationMetadataGsonAdapter.fromMcmeta("{\"animation\": {\"frames\": [{\"time\": 2}]}}"));
    }
}
