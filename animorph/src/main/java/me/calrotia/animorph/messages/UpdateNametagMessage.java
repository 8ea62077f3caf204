/*
 * Tells clients whether to hide a player's nametag, keyed by the player's UUID. Receiving it on
 * the server does nothing, and on the client the pair goes to ClientUpdateNametagMessage. The wire
 * form is the UUID followed by a single boolean. decode reads the two fields in the same order
 * that encode writes them.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.messages.ClientUpdateNametagMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class UpdateNametagMessage extends AbstractMessage<UpdateNametagMessage> {

    private UUID playerId;
    private boolean hide;

    public UpdateNametagMessage(MessageType messageType) {
        super(messageType);
    }

    /**
     * hide set to true asks the client to hide the tag; false asks it to show the tag.
     */
    public UpdateNametagMessage(UUID playerId, boolean hide) {
        this.playerId = playerId;
        this.hide = hide;
    }

    public void handleOnServer(ServerPlayer sender) {}

    public void handleOnClient() {
        new ClientUpdateNametagMessage(playerId, hide).handleOnClient();
    }

    @Override
    public UpdateNametagMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        UUID playerId = friendlyBuf.readUUID();
        // The flag is the last field, so it is read after the UUID.
        boolean hide = friendlyBuf.readBoolean();
        return new UpdateNametagMessage(playerId, hide);
    }

    @Override
    public void encode(ByteBuf buf, UpdateNametagMessage msg) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        friendlyBuf.writeUUID(msg.playerId);
        friendlyBuf.writeBoolean(msg.hide);
    }
}
