// Stand-in for Minecraft's net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/** No glyphs are loaded here, so text has no width and drawing it writes nothing. */
public class Font {
    public int width(String text) {
        return 0;
    }

    public int width(Component text) {
        return 0;
    }

    /** Returns the x position after the drawn text. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL
    }
}
