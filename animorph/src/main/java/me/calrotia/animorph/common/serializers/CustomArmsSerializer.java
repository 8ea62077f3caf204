/*
 * Converts a CustomArms value to and from three booleans on the buffer, in a fixed order that read
 * must follow exactly: show, then bothHands, then customRenderItems.
 */
package me.calrotia.animorph.common.serializers;

import me.calrotia.animorph.common.models.CustomArms;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class CustomArmsSerializer implements ICustomSerializer<CustomArms> {

    @Override
    public void write(FriendlyByteBuf buf, CustomArms object) {
        buf.writeBoolean(object.show());
        buf.writeBoolean(object.bothHands());
        buf.writeBoolean(object.customRenderItems());
    }

    @Override
    public CustomArms read(FriendlyByteBuf buf) {
        // The builder calls run top to bottom, so each readBoolean takes the flag written in the
        // matching position by write.
        return new CustomArms.Builder()
                .show(buf.readBoolean())
                .bothHands(buf.readBoolean())
                .customRenderItems(buf.readBoolean())
                .build();
    }

}
