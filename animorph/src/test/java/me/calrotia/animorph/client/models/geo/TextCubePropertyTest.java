/*
 * Parses text-display JSON through TextCubeProperty's Gson deserializer and checks the text,
 * colours, alignment and padding it yields. Colours are accepted as hex of three, six or eight
 * digits and as rgb() or rgba(), and all end up as ARGB ints. Content that opens with % or { is
 * kept as a placeholder.
 */
package me.calrotia.animorph.client.models.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import me.calrotia.animorph.client.constants.TextCubeAlignType;

import org.junit.jupiter.api.Test;

class TextCubePropertyTest {
    private static TextCubeProperty parse(String textDisplay) {
        // The context argument is null, so these inputs have to parse without delegating to Gson.
        return TextCubeProperty.deserializer().deserialize(JsonParser.parseString(textDisplay), TextCubeProperty.class, null);
    }

    @Test
    void aTextDisplayGivesItsTextColoursAlignmentAndPadding() {
        TextCubeProperty sign = parse("""
                {"content": "Hello", "color": "#FF8800", "background": "rgba(0, 0, 255, 0.5)",
                 "background_enabled": true, "alignment": "left", "padding": 10}""");

        assertEquals("Hello", sign.text().content());
        assertFalse(sign.text().hasPlaceholder());
        // Six-digit hex gets opaque alpha: #FF8800 becomes 0xFFFF8800.
        assertEquals(0xFFFF8800, sign.color());
        // Alpha 0.5 maps to 0x7F (0.5 × 255 = 127.5, kept as 127), followed by red 0, green 0 and
        // blue 0xFF.
        assertEquals(0x7F0000FF, sign.backgroundColor());
        assertTrue(sign.background());
        assertEquals(TextCubeAlignType.LEFT, sign.alignment());
        assertEquals(10, sign.padding());

        TextCubeProperty plain = parse("""
                {"content": "x", "color": "#fff", "background": "#80102030",
                 "background_enabled": false, "alignment": "justify", "padding": 0}""");
        // #fff doubles each digit and adds opaque alpha.
        assertEquals(0xFFFFFFFF, plain.color());
        // Eight digits are taken as written, alpha first.
        assertEquals(0x80102030, plain.backgroundColor());
        // An alignment it does not know falls back to CENTER.
        assertEquals(TextCubeAlignType.CENTER, plain.alignment());
    }

    @Test
    void contentStartingWithPercentOrBraceIsAPlaceholderTheServerFillsIn() {
        for (String placeholder : new String[] {"%name_tag%", "{score}"}) {
            // The upper-case RIGHT and the rgb() colour only have to parse here; the checks cover
            // the placeholder.
            TextPlaceholderCube text = parse("{\"content\": \"" + placeholder + "\", \"color\": \"rgb(1, 2, 3)\", \"background\": \"#000\","
                    + " \"background_enabled\": false, \"alignment\": \"RIGHT\", \"padding\": 0}").text();
            assertTrue(text.hasPlaceholder(), placeholder);
            assertEquals(placeholder, text.placeholder());
        }
    }
}
