/*
 * Describes a texture layer as an immutable record: its id, texture path and raw bytes, texture
 * animation, visibility flags, hidden bones, sync exclusions, color, render type and group. The
 * shorter constructors chain into the ten-argument one, which passes a null group. equals and
 * hashCode are written out so that the texture bytes are compared by content.
 */
package me.calrotia.animorph.common.models;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.api.LayerType;

/**
 * Texture layer to change multiple texture from the model dynamically.
 */
public record TextureLayer(String id, String texturePath, byte[] texture, String textureAnimation, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> syncExclusions, int color, String renderType, String group) implements ILayer {

    /**
     * Supplies null for group. All shorter constructors go through this one, so none of them sets
     * a group.
     */
    public TextureLayer(String id, String texturePath, byte[] texture, String textureAnimation, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> syncExclusions, int color, String renderType) {
        this(id, texturePath, texture, textureAnimation, showFirstPerson, defaultEnabled, hideBones, syncExclusions, color, renderType, null);
    }

    /**
     * Omitted values default to defaultEnabled false, immutable empty hideBones and
     * syncExclusions, color -1 and an empty render type.
     */
    public TextureLayer(String id, String texturePath, byte[] texture, String textureAnimation, boolean showFirstPerson) {
        this(id, texturePath, texture, textureAnimation, showFirstPerson, false, List.of(), Set.of(), -1, "");
    }

    public TextureLayer(String id, String texturePath, byte[] texture, String textureAnimation, boolean showFirstPerson, boolean defaultEnabled) {
        this(id, texturePath, texture, textureAnimation, showFirstPerson, defaultEnabled, List.of(), Set.of(), -1, "");
    }

    public TextureLayer(String id, String texturePath, byte[] texture, String textureAnimation, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones) {
        this(id, texturePath, texture, textureAnimation, showFirstPerson, defaultEnabled, hideBones, Set.of(), -1, "");
    }

    public TextureLayer(String id, String texturePath, byte[] texture, String textureAnimation, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> syncExclusions) {
        this(id, texturePath, texture, textureAnimation, showFirstPerson, defaultEnabled, hideBones, syncExclusions, -1, "");
    }

    public TextureLayer(String id, String texturePath, byte[] texture, String textureAnimation, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> syncExclusions, int color) {
        this(id, texturePath, texture, textureAnimation, showFirstPerson, defaultEnabled, hideBones, syncExclusions, color, "");
    }

    /**
     * Reports TEXTURE, which is how callers of ModelData.getLayer tell this layer from a model
     * layer.
     */
    @Override
    public LayerType type() {
        return LayerType.TEXTURE;
    }

    /**
     * A record's generated equals would compare the byte array by reference. Arrays.equals
     * compares the length and each byte instead, so two layers built from identical bytes are
     * equal. Every component takes part in the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextureLayer that)) return false;
        return showFirstPerson == that.showFirstPerson &&
                defaultEnabled == that.defaultEnabled &&
                color == that.color &&
                Objects.equals(id, that.id) &&
                Objects.equals(texturePath, that.texturePath) &&
                Arrays.equals(texture, that.texture) &&
                Objects.equals(textureAnimation, that.textureAnimation) &&
                Objects.equals(hideBones, that.hideBones) &&
                Objects.equals(syncExclusions, that.syncExclusions) &&
                Objects.equals(renderType, that.renderType) &&
                Objects.equals(group, that.group);
    }

    /**
     * Matches equals: the non-array components go through Objects.hash, and the texture is folded
     * in by content with Arrays.hashCode, which gives 0 for a null array. ModelData's content hash
     * uses this through Arrays.hashCode of its texture layer array.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(id, texturePath, textureAnimation, showFirstPerson, defaultEnabled, hideBones, syncExclusions, color, renderType, group);
        result = 31 * result + Arrays.hashCode(texture);
        return result;
    }
}
