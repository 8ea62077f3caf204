/*
 * Converts ModelData to and from a byte buffer in a fixed field order. That order is the id, then
 * animation, model and slim-model text, a length-prefixed texture, the nested ModelProperty, model
 * layers, texture layers and finally equipment entries. Nothing in the stream marks where one
 * field ends, so read must consume fields in exactly the order write produces them. After reading,
 * the model id is copied into the property, because the property's own encoding leaves it out.
 * Layer counts and byte lengths are varint prefixes that read rejects when negative.
 */
package me.calrotia.animorph.common.serializers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.models.Equipment;
import me.calrotia.animorph.common.models.EquipmentModel;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.networking.serialization.FriendlyByteBuf;
import me.calrotia.networking.serialization.serializers.ICustomSerializer;

public class ModelDataSerializer implements ICustomSerializer<ModelData> {

    @Override
    public void write(FriendlyByteBuf buf, ModelData object) {

        // Required data
        buf.writeUtf(object.modelId());
        buf.writeUtf(object.animationContent());
        buf.writeUtf(object.modelContent());
        buf.writeUtf(object.slimModelContent());
        final byte[] texture = object.texture();
        buf.writeVarInt(texture.length);
        buf.writeBytes(texture);
        // Nested inline; read takes it back with readCustomObject before the layer counts.
        buf.writeCustomObject(object.modelProperty());

        // Writes a count prefix, then an id and a model id for each layer.
        buf.writeVarInt(object.modelLayers().length);
        for (final ModelLayer modelLayer: object.modelLayers()) {
            buf.writeUtf(modelLayer.id());
            buf.writeUtf(modelLayer.modelId());
        }

        buf.writeVarInt(object.textureLayers().length);
        for (final TextureLayer textureLayer: object.textureLayers()) {
            buf.writeUtf(textureLayer.id());
            buf.writeVarInt(textureLayer.texture().length);
            buf.writeBytes(textureLayer.texture());
        }

        // Writes a type byte (the enum ordinal) and the model text for each equipment model, with
        // no count prefix. read expects exactly six such entries, in head, chest, legs, feet,
        // cape, elytra order.
        object.equipment().getModels().forEach(equipmentModel -> {
            buf.writeByte(equipmentModel.type().ordinal());
            buf.writeUtf(equipmentModel.modelContent());
        });

    }

    @Override
    public ModelData read(FriendlyByteBuf buf) {

        // Required data
        final String modelId = buf.readUtf();
        final String animationContent = buf.readUtf();
        final String modelContent = buf.readUtf();
        final String slimModelContent = buf.readUtf();
        final byte[] texture = readByteArray(buf);
        final ModelProperty modelProperty = buf.readCustomObject(ModelProperty.class);
        // The property encoding carries no model id, so it is restored here from the outer field.
        modelProperty.setModelId(modelId);

        final ModelLayer[] modelLayers = readModelLayers(buf);
        final TextureLayer[] textureLayers = readTextureLayers(buf);

        // Equipment
        final EquipmentModel head = readEquipment(buf);
        final EquipmentModel chest = readEquipment(buf);
        final EquipmentModel legs = readEquipment(buf);
        final EquipmentModel feet = readEquipment(buf);
        final EquipmentModel cape = readEquipment(buf);
        final EquipmentModel elytra = readEquipment(buf);

        return new ModelData.ModelDataBuilder()
                .modelId(modelId)
                .modelContent(modelContent)
                .slimModelContent(slimModelContent)
                .texture(texture)
                .animationContent(animationContent)
                .equipment(new Equipment(head, chest, legs, feet, cape, elytra))
                .modelProperty(modelProperty)
                .modelLayer(modelLayers)
                .textureLayer(textureLayers)
                .build();
    }

    private EquipmentModel readEquipment(final FriendlyByteBuf buf) {
        final EquipmentType type = EquipmentType.fromId(buf.readByte());
        final String modelContent = buf.readUtf();
        return new EquipmentModel(type, modelContent);
    }

    private static byte[] readByteArray(final FriendlyByteBuf buf) {
        final int length = buf.readVarInt();
        if (length < 0) {
            throw new IllegalArgumentException("Invalid byte array length: " + length);
        }
        // Reads in chunks of at most 65536 bytes and grows the output only as bytes arrive, so a
        // huge declared length does not allocate its full size up front. For example, a length of
        // 100000 reads 65536 bytes and then 34464. A length of zero returns an empty array, and a
        // negative length throws.
        final int chunkSize = 65536;
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunkSize));
        int remaining = length;
        while (remaining > 0) {
            final byte[] part = new byte[Math.min(remaining, chunkSize)];
            buf.readBytes(part);
            out.write(part, 0, part.length);
            remaining -= part.length;
        }
        return out.toByteArray();
    }

    /**
     * Shared by both layer readers. It rejects negative counts, while a count of zero gives an
     * empty array.
     */
    private static int readCount(final FriendlyByteBuf buf) {
        final int count = buf.readVarInt();
        if (count < 0) {
            throw new IllegalArgumentException("Invalid element count: " + count);
        }
        return count;
    }

    private ModelLayer[] readModelLayers(final FriendlyByteBuf buf) {
        final int layersCount = readCount(buf);
        final List<ModelLayer> layers = new ArrayList<>();
        for (int i = 0; i < layersCount; i++) {
            final String id = buf.readUtf();
            final String layerModelId = buf.readUtf();
            layers.add(new ModelLayer(id, layerModelId));
        }
        return layers.toArray(new ModelLayer[0]);
    }

    /**
     * Each entry is an id followed by a length-prefixed texture, mirroring the texture loop in
     * write.
     */
    private TextureLayer[] readTextureLayers(final FriendlyByteBuf buf) {
        final int layersCount = readCount(buf);
        final List<TextureLayer> layers = new ArrayList<>();
        for (int i = 0; i < layersCount; i++) {
            final String id = buf.readUtf();
            final byte[] texture = readByteArray(buf);
            layers.add(new TextureLayer(id, texture));
        }
        return layers.toArray(new TextureLayer[0]);
    }
}
