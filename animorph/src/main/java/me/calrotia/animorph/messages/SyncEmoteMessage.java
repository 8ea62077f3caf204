/*
 * Relays a player's emote timing to one other player. On the server the sender's own sync tick is
 * updated first, along with the tick of each layer the sender's state knows. A new message then
 * goes to the player named by targetId, with targetId replaced by the sender's UUID, so on the
 * receiving client that field names the player whose emote is being synced. The wire form is the
 * UUID, the emote data as a custom object, then a VarInt layer count followed by that many layer
 * entries.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.client.messages.ClientSyncEmoteMessage;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;
import me.calrotia.animorph.models.LayerState;
import me.calrotia.animorph.models.PlayerStateSync;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class SyncEmoteMessage extends AbstractMessage<SyncEmoteMessage> {
    private SyncEmoteData data;
    /**
     * The other party in the exchange: the intended receiver when a client sends the message, and
     * the original sender once the server relays it.
     */
    private UUID targetId;
    private Set<SyncLayerEmoteData> layerData;

    public SyncEmoteMessage(MessageType type) {
        super(type);
    }

    public SyncEmoteMessage(UUID targetId, SyncEmoteData data, Set<SyncLayerEmoteData> layerData) {
        this.targetId = targetId;
        this.data = data;
        this.layerData = layerData;
    }

    public void handleOnServer(ServerPlayer player) {
        AnimorphBase modInstance = AnimorphBase.getInstance();

        PlayerStateSync playerState = modInstance.getPlayersManager().getPlayerState(player);
        playerState.setSyncEmoteTick(data.animationTick());

        layerData.forEach(layerEmoteData -> {
            LayerState layerState = playerState.getLayerState(layerEmoteData.layerId());
            // A layer id the sender's state does not know is skipped without error, and the other
            // layers are still updated.
            if (layerState == null) return;

            layerState.setSyncEmoteTick(layerEmoteData.animationTick());
        });

        // relay only once the target is ready to receive messages
        ServerPlayer target = player.getServer().getPlayerList().getPlayer(targetId);
        // A target who is not online ends handling here, after the sender's own ticks have already
        // been stored.
        if (target == null) return;
        PlayerStateSync targetState = modInstance.getPlayersManager().getPlayerState(target);

        // A target that is not yet ready to receive messages gets nothing, and the emote timing is
        // not resent to that target later.
        if (!targetState.isReadyToReceiveMessages()) return;
        // The relayed message reuses the data object and layer set received from the sender.
        modInstance.getServerAPI().getMessagesManager().sendMessageToClient(target, new SyncEmoteMessage(player.getUUID(), data, layerData));
    }

    public void handleOnClient() {
        new ClientSyncEmoteMessage(targetId, data, layerData).handleOnClient();
    }

    @Override
    public SyncEmoteMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        UUID playerId = friendlyByteBuf.readUUID();
        SyncEmoteData syncEmoteData = friendlyByteBuf.readCustomObject(SyncEmoteData.class);

        int layerCount = friendlyByteBuf.readVarInt();
        // Entries are decoded into a HashSet, so two entries that are equal to each other collapse
        // into one.
        Set<SyncLayerEmoteData> layerData = new HashSet<>();
        for (int i = 0; i < layerCount; i++) {
            layerData.add(friendlyByteBuf.readCustomObject(SyncLayerEmoteData.class));
        }

        return new SyncEmoteMessage(playerId, syncEmoteData, layerData);
    }

    @Override
    public void encode(ByteBuf buf, SyncEmoteMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        friendlyByteBuf.writeUUID(value.targetId);
        friendlyByteBuf.writeCustomObject(value.data);

        friendlyByteBuf.writeVarInt(value.layerData.size());
        value.layerData.forEach(friendlyByteBuf::writeCustomObject);

    }
}
