/*
 * Converts a TextureLayer to and from a FriendlyByteBuf in this order: strings and flags, the raw
 * texture bytes behind a varint length, the hidden-bone list and the sync-exclusion set as counted
 * strings, then color, render type and an optional group. read consumes the fields in write's
 * order and passes them to the TextureLayer constructor, whose argument order is different from
 * the wire order.
 */
package me.calrotia.animorph.common.serializers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class TextureLayerSerializer implements ICustomSerializer<TextureLayer> {
    @Override
    public void write(FriendlyByteBuf buf, TextureLayer object) {
        buf.writeUtf(object.id());
        buf.writeUtf(object.texturePath());
        buf.writeBoolean(object.showFirstPerson());
        buf.writeBoolean(object.defaultEnabled());

        // The byte count goes first so the reader knows how many raw bytes to take, because the
        // bytes themselves carry no framing.
        buf.writeVarInt(object.texture().length);
        buf.writeBytes(object.texture());
        buf.writeUtf(object.textureAnimation());

        buf.writeVarInt(object.hideBones().size());
        for (String part : object.hideBones()) {
            buf.writeUtf(part);
        }

        buf.writeVarInt(object.syncExclusions().size());
        for (String boneId : object.syncExclusions()) {
            buf.writeUtf(boneId);
        }

        // Color is a fixed four-byte int, not a varint, and must be read with readInt.
        buf.writeInt(object.color());
        buf.writeUtf(object.renderType());
        ModelPropertyDataSerializer.writeNullableUtf(buf, object.group());
    }

    @Override
    public TextureLayer read(FriendlyByteBuf buf) {
        String id = buf.readUtf();
        String texturePath = buf.readUtf();
        boolean showFirstPerson = buf.readBoolean();
        boolean defaultEnabled = buf.readBoolean();

        final int textureLength = buf.readVarInt();
        byte[] texture = readTextureBytes(buf, textureLength);

        String textureAnimation = buf.readUtf();

        final int hideSkinPartsCount = buf.readVarInt();
        List<String> hideSkinParts = new ArrayList<>();
        for (int j = 0; j < hideSkinPartsCount; j++) {
            hideSkinParts.add(buf.readUtf());
        }

        final int syncExclusionsCount = buf.readVarInt();
        // Sync exclusions are rebuilt as a HashSet, so duplicates collapse and order is lost.
        // Hidden bones keep their order in an ArrayList.
        Set<String> syncExclusions = new HashSet<>();
        for (int j = 0; j < syncExclusionsCount; j++) {
            syncExclusions.add(buf.readUtf());
        }

        final int color = buf.readInt();
        final String renderType = buf.readUtf();
        final String group = ModelPropertyDataSerializer.readNullableUtf(buf);

        return new TextureLayer(id, texturePath, texture, textureAnimation, showFirstPerson, defaultEnabled, hideSkinParts, syncExclusions, color, renderType, group);
    }

    /**
     * Reads length bytes in chunks of at most 8192, so a length of 20000 reads 8192, 8192 and then
     * 3616 bytes. A length of zero skips the loop and returns an empty array, and a negative
     * length throws.
     */
    private static byte[] readTextureBytes(FriendlyByteBuf buf, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid texture length: " + length);
        }
        final int chunkSize = 8192;
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunkSize));
        int remaining = length;
        while (remaining > 0) {
            final byte[] chunk = new byte[Math.min(remaining, chunkSize)];
            buf.readBytes(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }
}
