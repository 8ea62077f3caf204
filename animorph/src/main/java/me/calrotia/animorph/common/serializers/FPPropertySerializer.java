/*
 * Serializes a FirstPersonProperty as showModel, then the custom arms and model options through
 * the buffer's custom object support, then showEquipment. read consumes these in that exact order.
 */
package me.calrotia.animorph.common.serializers;

import me.calrotia.animorph.common.models.CustomArms;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class FPPropertySerializer implements ICustomSerializer<FirstPersonProperty> {

    @Override
    public void write(FriendlyByteBuf buf, FirstPersonProperty object) {
        buf.writeBoolean(object.showModel());
        buf.writeCustomObject(object.customArms());
        buf.writeCustomObject(object.modelOptions());
        buf.writeBoolean(object.showEquipment());
    }

    @Override
    public FirstPersonProperty read(FriendlyByteBuf buf) {
        // Values are read into locals first because the builder below sets them in a different
        // order than the stream holds them.
        boolean showModel = buf.readBoolean();
        CustomArms customArms = (CustomArms) buf.readCustomObject(CustomArms.class);
        FirstPersonProperty.ModelOptions modelOptions = (FirstPersonProperty.ModelOptions) buf.readCustomObject(FirstPersonProperty.ModelOptions.class);
        boolean showEquipment = buf.readBoolean();

        return new FirstPersonProperty.Builder()
                .showModel(showModel)
                .customArms(customArms)
                .showEquipment(showEquipment)
                .modelOptions(modelOptions)
                .build();
    }

}
