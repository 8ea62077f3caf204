/*
 * Sends a named text placeholder and its string value for one player to clients, where
 * ClientUpdateTextPlaceholderMessage applies them; the server handler is empty. Both encode and
 * decode disable compression and then process the UUID, the placeholder and the value in that
 * order. Because the last two fields are both strings, changing their order on one side only would
 * not fail, but it would swap the key and the value on the client.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.messages.ClientUpdateTextPlaceholderMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class UpdateTextPlaceholderMessage extends AbstractMessage<UpdateTextPlaceholderMessage> {

    private UUID playerId;
    private String placeholder;
    private String value;

    public UpdateTextPlaceholderMessage(MessageType messageType) {
        super(messageType);
    }

    public UpdateTextPlaceholderMessage(UUID playerId, String placeholder, String value) {
        this.playerId = playerId;
        this.placeholder = placeholder;
        this.value = value;
    }

    public void handleOnServer(ServerPlayer sender) {}

    public void handleOnClient() {
        new ClientUpdateTextPlaceholderMessage(playerId, placeholder, value).handleOnClient();
    }

    @Override
    public UpdateTextPlaceholderMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        // Paired with the same call in encode, so both sides agree on how the strings are laid
        // out.
        friendlyBuf.disableCompression();
        UUID playerId = friendlyBuf.readUUID();
        String placeholder = friendlyBuf.readUtf();
        // The second string is the value; the first, read just above, is the placeholder key.
        String value = friendlyBuf.readUtf();
        return new UpdateTextPlaceholderMessage(playerId, placeholder, value);
    }

    @Override
    public void encode(ByteBuf buf, UpdateTextPlaceholderMessage msg) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        friendlyBuf.disableCompression();
        friendlyBuf.writeUUID(msg.playerId);
        friendlyBuf.writeUtf(msg.placeholder);
        friendlyBuf.writeUtf(msg.value);
    }
}
