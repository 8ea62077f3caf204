/*
 * Moves a ModelHitbox.Vector3 across a FriendlyByteBuf with no count or tag, so the stream carries
 * only the raw coordinates.
 */
package me.calrotia.animorph.common.serializers;

import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

/**
 * Encoded as three doubles, x, y then z. Read takes them in the same order.
 */
public class Vector3DataSerializer implements ICustomSerializer<ModelHitbox.Vector3> {
    @Override
    public void write(FriendlyByteBuf buf, ModelHitbox.Vector3 object) {
        buf.writeDouble(object.x());
        buf.writeDouble(object.y());
        buf.writeDouble(object.z());
    }

    @Override
    public ModelHitbox.Vector3 read(FriendlyByteBuf buf) {
        // Each coordinate is read into its own local in stream order, so a write that used a
        // different order would swap the axes.
        final double x = buf.readDouble();
        final double y = buf.readDouble();
        final double z = buf.readDouble();
        return new ModelHitbox.Vector3(x, y, z);
    }
}
