/*
 * Tells clients to show or hide one named layer of a player's model, with a layer type and an int
 * color. Receiving it on the server does nothing. On the client the five values go to
 * ClientUpdateLayerMessage. encode and decode turn compression off and then use the same field
 * order: UUID, layer id, type ordinal, show flag, color.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.client.messages.ClientUpdateLayerMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class UpdateLayerMessage extends AbstractMessage<UpdateLayerMessage> {

    private UUID playerId;
    private String layerId;
    private LayerType layerType;
    private boolean show;
    private int color;

    public UpdateLayerMessage(MessageType messageType) {
        super(messageType);
    }

    /**
     * Delegates with color -1, so a caller that gives no color still sends a full int, and decode
     * always has a color to read.
     */
    public UpdateLayerMessage(UUID playerId, String layerId, LayerType layerType, boolean show) {
        this(playerId, layerId, layerType, show, -1);
    }

    public UpdateLayerMessage(UUID playerId, String layerId, LayerType layerType, boolean show, int color) {
        this.playerId = playerId;
        this.layerId = layerId;
        this.layerType = layerType;
        this.show = show;
        this.color = color;
    }

    public void handleOnServer(ServerPlayer sender) {}

    public void handleOnClient() {
        new ClientUpdateLayerMessage(playerId, layerId, layerType, show, color).handleOnClient();
    }

    @Override
    public UpdateLayerMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        // Must match the encode side: both sides call this before the first field, or the bytes
        // would be read in a different form than they were written.
        friendlyBuf.disableCompression();
        UUID playerId = friendlyBuf.readUUID();
        String layerId = friendlyBuf.readUtf();
        // The type travels as its enum ordinal. For example, the constant at position 2 is written
        // as 2 and read back with getByOrdinal(2), so both sides need LayerType's constants in the
        // same order.
        LayerType layerType = LayerType.getByOrdinal(friendlyBuf.readVarInt());
        boolean show = friendlyBuf.readBoolean();
        // Fixed four-byte int, matching writeInt in encode.
        int color = friendlyBuf.readInt();

        return new UpdateLayerMessage(playerId, layerId, layerType, show, color);
    }

    @Override
    public void encode(ByteBuf buf, UpdateLayerMessage msg) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        friendlyBuf.disableCompression();
        friendlyBuf.writeUUID(msg.playerId);
        friendlyBuf.writeUtf(msg.layerId);
        // layerType must not be null here, since ordinal() is called on it.
        friendlyBuf.writeVarInt(msg.layerType.ordinal());
        friendlyBuf.writeBoolean(msg.show);
        friendlyBuf.writeInt(msg.color);
    }
}
