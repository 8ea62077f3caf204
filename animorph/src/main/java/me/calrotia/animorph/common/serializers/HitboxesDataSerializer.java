/*
 * Serializes a Hitboxes collection as a presence flag, then a count, then a pose-type ordinal byte
 * and a ModelHitbox for each entry. A null object, or one without custom hitboxes, writes only
 * false. In that case read returns a new empty Hitboxes rather than null.
 */
package me.calrotia.animorph.common.serializers;

import java.util.Map;

import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class HitboxesDataSerializer implements ICustomSerializer<Hitboxes> {

    @Override
    public void write(FriendlyByteBuf buf, Hitboxes object) {
        boolean hasCustomHitboxes = object != null && object.hasCustomHitboxes();
        buf.writeBoolean(hasCustomHitboxes);
        if(!hasCustomHitboxes) return;

        buf.writeVarInt(object.getHitboxMap().size());
        for(Map.Entry<HitboxPoseType, ModelHitbox> entry : object.getHitboxMap().entrySet()){
            // The pose type travels as its enum ordinal, so HitboxPoseType must declare its
            // constants in the same order on both ends. Reordering the constants would map stored
            // hitboxes to different poses.
            buf.writeByte(entry.getKey().ordinal());
            buf.writeCustomObject(entry.getValue());
        }
    }

    @Override
    public Hitboxes read(FriendlyByteBuf buf) {
        var hitboxes = new Hitboxes();

        if(!buf.readBoolean()) return hitboxes;

        int size = buf.readVarInt();
        for (int i = 0; i < size; i++) {
            HitboxPoseType type = HitboxPoseType.getByOrdinal(buf.readByte());
            ModelHitbox hitbox = (ModelHitbox) buf.readCustomObject(ModelHitbox.class);
            hitboxes.addHitbox(type, hitbox);
        }

        return hitboxes;
    }
}
