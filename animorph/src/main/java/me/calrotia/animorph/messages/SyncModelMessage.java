/*
 * Carries only a player UUID and swaps its meaning on the way through the server. A client names a
 * target, and the server forwards a new message to that target carrying the sender's UUID instead.
 * The receiving client hands that UUID to ClientSyncModelMessage, and the wire form is just the
 * UUID.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.client.messages.ClientSyncModelMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class SyncModelMessage extends AbstractMessage<SyncModelMessage> {
    private UUID playerId;

    public SyncModelMessage(MessageType type) {
        super(type);
    }

    public SyncModelMessage(UUID playerId) {
        this.playerId = playerId;
    }

    public void handleOnServer(ServerPlayer player) {
        AnimorphBase modInstance = AnimorphBase.getInstance();

        ServerPlayer target = player.getServer().getPlayerList().getPlayer(playerId);
        // An unknown or offline target drops the request without notice. Unlike SyncEmoteMessage,
        // no readiness check is made before sending.
        if (target == null) return;

        modInstance.getServerAPI().getMessagesManager().sendMessageToClient(target, new SyncModelMessage(player.getUUID()));
    }

    public void handleOnClient() {
        new ClientSyncModelMessage(playerId).handleOnClient();
    }

    @Override
    public SyncModelMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        return new SyncModelMessage(friendlyByteBuf.readUUID());
    }

    @Override
    public void encode(ByteBuf buf, SyncModelMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        friendlyByteBuf.writeUUID(value.playerId);
    }
}
