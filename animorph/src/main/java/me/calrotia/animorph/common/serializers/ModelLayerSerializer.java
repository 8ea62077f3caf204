/*
 * Converts a ModelLayer to and from a FriendlyByteBuf as a fixed sequence: the two ids, two flags,
 * five counted string collections, then the color, render type and optional group. Nothing in the
 * stream marks where a field starts, so read must take fields in exactly the order write puts
 * them. Adding, removing or reordering a field in one method without the other shifts every later
 * field. For example, the color int would then be read out of string bytes.
 */
package me.calrotia.animorph.common.serializers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

/** A serializer for {@link ModelLayer} */
public class ModelLayerSerializer implements ICustomSerializer<ModelLayer> {

    @Override
    public void write(FriendlyByteBuf buf, ModelLayer object) {
        buf.writeUtf(object.id());
        buf.writeUtf(object.modelId());
        buf.writeBoolean(object.showFirstPerson());
        buf.writeBoolean(object.defaultEnabled());

        // Each collection is written as a varint count followed by that many strings. For example,
        // hideBones ["head", "tail"] writes 2, "head", "tail".
        buf.writeVarInt(object.hideBones().size());
        for(String boneId : object.hideBones()){
            buf.writeUtf(boneId);
        }

        buf.writeVarInt(object.controllers().size());
        for(String controller : object.controllers()){
            buf.writeUtf(controller);
        }

        buf.writeVarInt(object.textureLayers().size());
        for(String textureLayerId : object.textureLayers()){
            buf.writeUtf(textureLayerId);
        }

        buf.writeVarInt(object.syncExclusions().size());
        for(String boneId : object.syncExclusions()){
            buf.writeUtf(boneId);
        }

        buf.writeVarInt(object.fpControllers().size());
        for(String controller : object.fpControllers()){
            buf.writeUtf(controller);
        }

        buf.writeInt(object.color());
        buf.writeUtf(object.renderType());
        // The group can be null, so it goes through the nullable helper instead of writeUtf. read
        // takes it back with the matching readNullableUtf.
        ModelPropertyDataSerializer.writeNullableUtf(buf, object.group());
    }

    @Override
    public ModelLayer read(FriendlyByteBuf buf) {
        String id = buf.readUtf();
        String layerModelId = buf.readUtf();
        boolean showFirstPerson = buf.readBoolean();
        boolean defaultEnabled = buf.readBoolean();

        List<String> hideBones = new ArrayList<>();
        int hideBonesCount = buf.readVarInt();
        // The count read just before sets how many strings this loop takes, so a count that does
        // not match what was written misaligns every later field.
        for(int j = 0; j < hideBonesCount; j++){
            hideBones.add(buf.readUtf());
        }

        int controllersCount = buf.readVarInt();
        // Controllers, sync exclusions and first-person controllers are rebuilt as HashSets, so
        // duplicate strings collapse and their written order is lost. Hide bones and texture
        // layers stay lists in stream order.
        Set<String> controllers = new HashSet<>();
        for(int j = 0; j < controllersCount; j++){
            controllers.add(buf.readUtf());
        }

        int textureLayersCount = buf.readVarInt();
        List<String> textureLayers = new ArrayList<>();
        for(int j = 0; j < textureLayersCount; j++){
            textureLayers.add(buf.readUtf());
        }

        int syncExclusionsCount = buf.readVarInt();
        Set<String> syncExclusions = new HashSet<>();
        for(int j = 0; j < syncExclusionsCount; j++){
            syncExclusions.add(buf.readUtf());
        }

        int fpControllersCount = buf.readVarInt();
        Set<String> fpControllers = new HashSet<>();
        for(int j = 0; j < fpControllersCount; j++){
            fpControllers.add(buf.readUtf());
        }

        int color = buf.readInt();
        String renderType = buf.readUtf();
        String group = ModelPropertyDataSerializer.readNullableUtf(buf);

        // The values go to the constructor in the same order in which they were read from the
        // stream.
        return new ModelLayer(id, layerModelId, showFirstPerson, defaultEnabled, hideBones, controllers,
                textureLayers, syncExclusions, fpControllers, color, renderType, group);
    }

}
