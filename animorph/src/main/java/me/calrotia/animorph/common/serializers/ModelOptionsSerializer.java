/*
 * Serializes first-person model options as three doubles for the offset and a VarInt-counted list
 * of bone names to hide. On read, the offset is rebuilt as a ModelHitbox.Vector3.
 */
package me.calrotia.animorph.common.serializers;

import java.util.HashSet;
import java.util.Set;

import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class ModelOptionsSerializer implements ICustomSerializer<FirstPersonProperty.ModelOptions> {

    @Override
    public void write(FriendlyByteBuf buf, FirstPersonProperty.ModelOptions object) {
        buf.writeDouble(object.offset().x());
        buf.writeDouble(object.offset().y());
        buf.writeDouble(object.offset().z());

        buf.writeVarInt(object.hideBones().size());
        // Bone names go out in the collection's iteration order. read gathers them into a HashSet,
        // so their order is not kept and any duplicate names collapse into one.
        object.hideBones().forEach(buf::writeUtf);
    }

    @Override
    public FirstPersonProperty.ModelOptions read(FriendlyByteBuf buf) {
        var offsetX = buf.readDouble();
        var offsetY = buf.readDouble();
        var offsetZ = buf.readDouble();
        var offset = new ModelHitbox.Vector3(offsetX, offsetY, offsetZ);

        int size = buf.readVarInt();
        Set<String> hideBones = new HashSet<>();
        for (int i = 0; i < size; i++) {
            hideBones.add(buf.readUtf());
        }

        return new FirstPersonProperty.ModelOptions(offset, hideBones);
    }

}
