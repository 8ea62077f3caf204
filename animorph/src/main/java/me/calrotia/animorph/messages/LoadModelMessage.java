/*
 * Carries optional model data to a client, where handling is handed to ClientLoadModelMessage,
 * while receipt on the server does nothing. On the wire a presence flag comes first, followed by
 * the model data as a custom object only when the flag is true, so a null model comes back as
 * null.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.animorph.client.messages.ClientLoadModelMessage;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class LoadModelMessage extends AbstractMessage<LoadModelMessage> {
    /**
     * Null when the instance was built through the MessageType constructor or when the sender had
     * no model to send.
     */
    private ModelData modelData;

    public LoadModelMessage(MessageType type) {
        super(type);
    }

    public LoadModelMessage(ModelData modelData) {
        this.modelData = modelData;
    }

    public void handleOnServer(ServerPlayer sender) {
        // not necessary
    }

    public void handleOnClient() {
        new ClientLoadModelMessage(modelData).handleOnClient();
    }

    @Override
    public LoadModelMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        ModelData modelData = null;
        boolean hasModelData = friendlyByteBuf.readBoolean();
        // Reads the object only when the flag says one was written, since a sender with no model
        // wrote the false flag alone.
        if (hasModelData) modelData = friendlyByteBuf.readCustomObject(ModelData.class);

        return new LoadModelMessage(modelData);
    }

    @Override
    public void encode(ByteBuf buf, LoadModelMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        friendlyByteBuf.writeBoolean(value.modelData != null);
        if (value.modelData != null) friendlyByteBuf.writeCustomObject(value.modelData);

    }
}
