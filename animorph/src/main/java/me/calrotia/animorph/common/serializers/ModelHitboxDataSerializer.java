/*
 * Encodes a ModelHitbox as its position vector and size vector, each through the buffer's custom
 * serializer for its type, followed by the eye height as a float. read takes them back in the same
 * order.
 */
package me.calrotia.animorph.common.serializers;

import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class ModelHitboxDataSerializer implements ICustomSerializer<ModelHitbox> {

    @Override
    public void write(FriendlyByteBuf buf, ModelHitbox object) {
        buf.writeCustomObject(object.position());
        buf.writeCustomObject(object.size());

        buf.writeFloat(object.eyeHeight());
    }

    @Override
    public ModelHitbox read(FriendlyByteBuf buf) {
        var position = (ModelHitbox.Vector3) buf.readCustomObject(ModelHitbox.Vector3.class);
        var size = (ModelHitbox.Vector2) buf.readCustomObject(ModelHitbox.Vector2.class);
        var eyeHeight = buf.readFloat();

        return new ModelHitbox(position, size, eyeHeight);
    }

}
