/*
 * Writes Emotecraft JSON into a temporary folder, converts it with
 * EmotecraftToGeckoLibConverter.loadAndGetEmoteCraftFiles and checks the GeckoLib JSON that comes
 * back. One shared keyframe list tests both easing rules, a second emote checks how body parts
 * land on bones, and the last test covers unreadable input and where saveGeckoLibAnimation writes.
 */
package me.calrotia.animorph.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import me.calrotia.animorph.common.constants.AnimationFileType;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.EmoteProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Emotecraft emotes converted to GeckoLib animations, as the server does on load for /animorph emote-parser. */
class EmotecraftToGeckoLibConverterTest {
    /**
     * Five head keyframes ten ticks apart, each with a different easing; at 20 ticks per second
     * they fall at 0, 0.5, 1, 1.5 and 2 seconds.
     */
    private static final String MOVES = "\"moves\": [{\"tick\": 0, \"easing\": \"CONSTANT\", \"head\": {\"pitch\": 10}}, {\"tick\": 10, \"easing\": \"STEP\", \"head\": {\"pitch\": 20}},"
            + " {\"tick\": 20, \"easing\": \"CATMULLROM\", \"head\": {\"pitch\": 30}}, {\"tick\": 30, \"easing\": \"LINEAR\", \"head\": {\"pitch\": 40}},"
            + " {\"tick\": 40, \"easing\": \"OUTBOUNCE\", \"head\": {\"pitch\": 50}}]";

    @TempDir
    Path dir;

    /**
     * Writes the JSON under the given name, converts it and parses the result, passing a null
     * result through so tests can assert on unreadable input.
     */
    private JsonObject convert(String fileName, String json) throws Exception {
        Path file = Files.writeString(dir.resolve(fileName), json);
        String converted = EmotecraftToGeckoLibConverter.loadAndGetEmoteCraftFiles(file.toFile());
        return converted == null ? null : JsonParser.parseString(converted).getAsJsonObject();
    }

    @Test
    void easingsAreTakenFromTheKeyframeBeforeUnlessTheEmoteEasesBeforeEachKeyframe() throws Exception {
        // The quoted name becomes the lowercase key "big wave"; returnTick 10 and stopTick 30
        // divided by 20 give loop_start 0.5 and animation_length 1.5, and degrees true leaves
        // pitch values as written.
        JsonObject file = convert("easings.json", "{\"name\": \"Big \\\"Wave\\\"\", \"emote\": {\"isLoop\": false, \"returnTick\": 10, \"stopTick\": 30, \"degrees\": true, " + MOVES + "}}");
        JsonObject animation = file.getAsJsonObject("animations").getAsJsonObject("big wave");
        assertFalse(animation.get("loop").getAsBoolean());
        assertEquals(0.5, animation.get("loop_start").getAsDouble());
        assertEquals(1.5, animation.get("animation_length").getAsDouble());
        // Each keyframe takes the easing of the one before: 0 has none and gets easeInOutSine, 0.5
        // takes CONSTANT as step [1.0], 1 takes STEP as step [2.0], 1.5 takes CATMULLROM, and 2
        // takes LINEAR, written as a bare vector.
        assertEquals("{\"0\":{\"vector\":[10,0,0],\"easing\":\"easeInOutSine\"},"
                + "\"0.5\":{\"vector\":[20,0,0],\"easing\":\"step\",\"easingArgs\":[1.0]},"
                + "\"1\":{\"vector\":[30,0,0],\"easing\":\"step\",\"easingArgs\":[2.0]},"
                + "\"1.5\":{\"vector\":[40,0,0],\"easing\":\"catmullrom\"},"
                + "\"2\":[50,0,0]}", animation.getAsJsonObject("bones").getAsJsonObject("head").get("rotation").toString());

        // With no name the lowercased file name keys the animation; with easeBeforeKeyframe each
        // keyframe keeps its own easing, so 0 is CONSTANT's step, 1.5 LINEAR's bare vector and 2
        // OUTBOUNCE. No returnTick means no loop_start.
        JsonObject before = convert("Before.json", "{\"emote\": {\"easeBeforeKeyframe\": true, \"degrees\": true, " + MOVES + "}}");
        JsonObject rotation = before.getAsJsonObject("animations").getAsJsonObject("before").getAsJsonObject("bones").getAsJsonObject("head").getAsJsonObject("rotation");
        assertEquals("step", rotation.getAsJsonObject("0").get("easing").getAsString());
        assertEquals("[1.0]", rotation.getAsJsonObject("0").get("easingArgs").toString());
        assertEquals("[40,0,0]", rotation.get("1.5").toString());
        assertEquals("easeOutBounce", rotation.getAsJsonObject("2").get("easing").getAsString());
        assertFalse(before.getAsJsonObject("animations").getAsJsonObject("before").has("loop_start"));
    }

    @Test
    void theBodyIsMirroredBendsMoveToTheirBonesAndPartsAreScaled() throws Exception {
        JsonObject bones = convert("body.json", "{\"emote\": {\"moves\": [{\"tick\": 0, \"easing\": \"LINEAR\","
                + " \"body\": {\"pitch\": 0.5, \"x\": 1, \"bend\": 0.2}, \"torso\": {\"bend\": 0.1},"
                + " \"rightArm\": {\"y\": 6, \"bend\": 0.25}, \"head\": {\"scaleX\": 2}}]}}")
                .getAsJsonObject("animations").getAsJsonObject("body").getAsJsonObject("bones");
        JsonObject waist = bones.getAsJsonObject("waist");
        // Degrees is not set, so 0.5 is radians: body pitch reaches the waist negated and
        // converted, about -28.65.
        assertEquals(-Math.toDegrees(0.5), waist.getAsJsonObject("rotation").getAsJsonObject("0").getAsJsonArray("vector").get(0).getAsDouble(), 1e-4);
        // Body x of 1 lands on the waist position as -4.
        assertEquals("[-4,0,0]", waist.getAsJsonObject("position").getAsJsonObject("0").get("vector").toString());
        // Body bend 0.2 and torso bend 0.1 add up to 0.3 radians on body_upper.
        assertEquals(Math.toDegrees(0.3), bones.getAsJsonObject("body_upper").getAsJsonObject("rotation").getAsJsonObject("0").getAsJsonArray("vector").get(0).getAsDouble(), 1e-4);
        // An arm's bend rotates its hand bone, not the arm.
        assertEquals(Math.toDegrees(0.25), bones.getAsJsonObject("right_hand").getAsJsonObject("rotation").getAsJsonObject("0").getAsJsonArray("vector").get(0).getAsDouble(), 1e-4);
        // Right arm y of 6 becomes -1 on the position's y.
        assertEquals("[0,-1,0]", bones.getAsJsonObject("right_arm").getAsJsonObject("position").getAsJsonObject("0").get("vector").toString());
        // Only scaleX is given; the other axes default to 1.
        assertEquals("[2,1,1]", bones.getAsJsonObject("head").getAsJsonObject("scale").getAsJsonObject("0").get("vector").toString());
    }

    @Test
    void unreadableEmotesGiveNothingAndSavedFilesStayInTheParserFolder() throws Exception {
        // An .emotecraft file holding an empty object yields null.
        assertNull(convert("wave.emotecraft", "{}"));

        Path parser = Files.createDirectories(dir.resolve("parser"));
        String content = "{\"animations\": {}}";
        // The space in the name becomes an underscore, and the file inside the parser folder holds
        // the content unchanged as JSON.
        assertTrue(EmotecraftToGeckoLibConverter.saveGeckoLibAnimation(new EmoteData("my wave", new EmoteProperty("my wave"), content, AnimationFileType.EMOTECRAFT_BINARY), parser.toFile()));
        assertEquals(JsonParser.parseString(content), JsonParser.parseString(Files.readString(parser.resolve("my_wave.animation.json"))));
        // A name climbing out of the folder is refused and nothing is written beside it.
        assertFalse(EmotecraftToGeckoLibConverter.saveGeckoLibAnimation(new EmoteData("../escape", new EmoteProperty("x"), content, AnimationFileType.EMOTECRAFT_BINARY), parser.toFile()));
        assertFalse(Files.exists(dir.resolve("escape.animation.json")));
    }
}
