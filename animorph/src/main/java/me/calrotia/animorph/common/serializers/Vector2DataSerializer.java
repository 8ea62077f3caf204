/*
 * Writes a ModelHitbox.Vector2 as two doubles, x then y, and reads them back in that order into a
 * new Vector2. ModelPropertyDataSerializer sends hitbox sizes, which are Vector2 values, through
 * the buffer's custom-object calls.
 */
package me.calrotia.animorph.common.serializers;

import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class Vector2DataSerializer implements ICustomSerializer<ModelHitbox.Vector2> {
    @Override
    public void write(FriendlyByteBuf buf, ModelHitbox.Vector2 object) {
        buf.writeDouble(object.x());
        buf.writeDouble(object.y());
    }

    @Override
    public ModelHitbox.Vector2 read(FriendlyByteBuf buf) {
        final double x = buf.readDouble();
        final double y = buf.readDouble();
        return new ModelHitbox.Vector2(x, y);
    }
}
