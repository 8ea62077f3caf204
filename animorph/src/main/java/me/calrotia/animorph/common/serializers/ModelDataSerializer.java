/*
 * Serializes a full model package: identity and display strings, raw texture bytes, the nested
 * ModelProperty, model and texture layers, and equipment models both per slot and per item. write
 * and read walk the fields in one fixed order, passing nested types to the buffer's custom
 * serializers and equipment entries to a private helper. read also sets the model id on the
 * decoded ModelProperty, and it rebuilds Equipment from six slot models plus the item map.
 */
package me.calrotia.animorph.common.serializers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.models.Equipment;
import me.calrotia.animorph.common.models.EquipmentModel;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

/** A serializer for {@link ModelData} */
public class ModelDataSerializer implements ICustomSerializer<ModelData> {

    /**
     * Upper limit on the size of each temporary chunk in readByteArray, and on the starting
     * capacity of its output stream.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    @Override
    public void write(FriendlyByteBuf buf, ModelData object) {
        buf.writeUtf(object.modelId());
        // A null display name is sent as an empty string, so it reads back as "" rather than null.
        buf.writeUtf(object.displayName() != null ? object.displayName() : "");
        buf.writeUtf(object.animationContent());
        buf.writeUtf(object.modelContent());
        buf.writeUtf(object.slimModelContent());
        buf.writeUtf(object.texturePath());
        byte[] texture = object.texture();
        // The texture is length-prefixed because raw bytes have no terminator. read uses this
        // VarInt to know how many bytes belong to the texture.
        buf.writeVarInt(texture.length);
        buf.writeBytes(texture);
        buf.writeUtf(object.textureAnimation());

        buf.writeCustomObject(object.modelProperty());

        buf.writeVarInt(object.modelLayers().length);
        for(ModelLayer modelLayer : object.modelLayers()) {
            buf.writeCustomObject(modelLayer);
        }

        buf.writeVarInt(object.textureLayers().length);
        for(TextureLayer textureLayer : object.textureLayers()) {
            buf.writeCustomObject(textureLayer);
        }

        // Slot models are written without a count, and read takes exactly six type-byte and
        // content pairs. So getModels must yield six entries in this format.
        object.equipment().getModels().forEach(equipmentModel -> {
            buf.writeByte(equipmentModel.type().ordinal());
            buf.writeUtf(equipmentModel.modelContent());
        });

        Map<String, Map<EquipmentType, EquipmentModel>> itemEquipment = object.equipment().itemEquipment();
        buf.writeVarInt(itemEquipment.size());
        itemEquipment.forEach((itemId, slotMap) -> {
            buf.writeUtf(itemId);
            buf.writeVarInt(slotMap.size());
            slotMap.forEach((type, model) -> {
                // The per-item slots use a count prefix and the same type-ordinal byte as the slot
                // models. readEquipment turns that byte back into a type through
                // EquipmentType.fromId.
                buf.writeByte(type.ordinal());
                buf.writeUtf(model.modelContent());
            });
        });
    }

    @Override
    public ModelData read(FriendlyByteBuf buf) {
        String modelId = buf.readUtf();
        String displayName = buf.readUtf();
        String animationContent = buf.readUtf();
        String modelContent = buf.readUtf();
        String slimModelContent = buf.readUtf();

        String texturePath = buf.readUtf();
        int textureLength = buf.readVarInt();
        byte[] texture = readByteArray(buf, textureLength);
        String textureAnimation = buf.readUtf();

        ModelProperty modelProperty = (ModelProperty) buf.readCustomObject(ModelProperty.class);
        // The decoded ModelProperty is given the model id that was read at the top of the stream.
        modelProperty.setModelId(modelId);

        ModelLayer[] modelLayers = readModelLayers(buf);
        TextureLayer[] textureLayers = readTextureLayers(buf);

        Map<EquipmentType, EquipmentModel> readSlots = new EnumMap<>(EquipmentType.class);
        // Each entry is keyed by its decoded type, so the order of the six in the stream does not
        // matter. If a type appears twice, the later model wins and some other slot stays null.
        for (int i = 0; i < 6; i++) {
            EquipmentModel model = readEquipment(buf);
            readSlots.put(model.type(), model);
        }

        EquipmentModel head = readSlots.get(EquipmentType.HEAD);
        EquipmentModel chest = readSlots.get(EquipmentType.CHEST);
        EquipmentModel legs = readSlots.get(EquipmentType.LEGS);
        EquipmentModel feet = readSlots.get(EquipmentType.FEET);
        EquipmentModel cape = readSlots.get(EquipmentType.CAPE);
        EquipmentModel elytra = readSlots.get(EquipmentType.ELYTRA);

        int itemCount = buf.readVarInt();
        Map<String, Map<EquipmentType, EquipmentModel>> itemEquipment = new HashMap<>();

        for (int i = 0; i < itemCount; i++) {
            String itemId = buf.readUtf();
            int slotCount = buf.readVarInt();
            Map<EquipmentType, EquipmentModel> slotMap = new HashMap<>();
            for (int j = 0; j < slotCount; j++) {
                EquipmentModel model = readEquipment(buf);
                slotMap.put(model.type(), model);
            }
            itemEquipment.put(itemId, slotMap);
        }

        return new ModelData.ModelDataBuilder()
                .modelId(modelId)
                .displayName(displayName)
                .modelContent(modelContent)
                .slimModelContent(slimModelContent)
                .texturePath(texturePath)
                .texture(texture)
                .textureAnimation(textureAnimation)
                .animationContent(animationContent)
                .equipment(new Equipment(head, chest, legs, feet, cape, elytra, itemEquipment))
                .modelProperty(modelProperty)
                .modelLayer(modelLayers)
                .textureLayer(textureLayers)
                .build();
    }

    /**
     * Reads length bytes in chunks of at most READ_CHUNK_SIZE, so memory is allocated as bytes are
     * actually read rather than all at once for the declared length. For a length of 20000 the
     * chunks are 8192, 8192 and 3616. For 0 the loop is skipped and an empty array is returned. A
     * negative length throws.
     */
    private static byte[] readByteArray(FriendlyByteBuf buf, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid byte array length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
        int remaining = length;
        while (remaining > 0) {
            byte[] chunk = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
            buf.readBytes(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    /**
     * Decodes one type-byte and content pair, in the form written by both equipment loops in
     * write.
     */
    private EquipmentModel readEquipment(FriendlyByteBuf buf) {
        EquipmentType type = EquipmentType.fromId(buf.readByte());
        String modelContent = buf.readUtf();
        return new EquipmentModel(type, modelContent);
    }

    /**
     * Reads the VarInt count written before the model layers and decodes that many through the
     * buffer's custom serializer. A count of zero yields an empty array.
     */
    private ModelLayer[] readModelLayers(FriendlyByteBuf buf) {
        int layersCount = buf.readVarInt();
        List<ModelLayer> layers = new ArrayList<>();
        for (int i = 0; i < layersCount; i++) {
            layers.add((ModelLayer) buf.readCustomObject(ModelLayer.class));
        }
        return layers.toArray(new ModelLayer[0]);
    }

    /**
     * Follows the same pattern as readModelLayers, for the texture layers that come next in the
     * stream.
     */
    private TextureLayer[] readTextureLayers(FriendlyByteBuf buf) {
        int layersCount = buf.readVarInt();
        List<TextureLayer> layers = new ArrayList<>();
        for (int i = 0; i < layersCount; i++) {
            layers.add((TextureLayer) buf.readCustomObject(TextureLayer.class));
        }
        return layers.toArray(new TextureLayer[0]);
    }

}
