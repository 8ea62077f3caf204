/*
 * Keeps another player's emote and layer emote state in step on this client. The wire format is
 * the target UUID, one SyncEmoteData object, a varint count, and that many SyncLayerEmoteData
 * objects. encode writes them and decode reads them back in the same order. handler passes the
 * main and layer data together to the target's morph data in one updateEmoteStates call. It skips
 * this when the target is the receiving player or has no tracked model.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class SyncEmoteMessage extends AbstractMessage<SyncEmoteMessage> {

    private SyncEmoteData data;
    private UUID targetId;
    private Set<SyncLayerEmoteData> layerData;

    public SyncEmoteMessage(MessageType messageType) {
        super(messageType);
    }

    public SyncEmoteMessage(UUID targetId, SyncEmoteData data, Set<SyncLayerEmoteData> layerData) {
        this.targetId = targetId;
        this.data = data;
        this.layerData = layerData;
    }

    public void handler(ClientPlayNetworking.Context context) {
        // The receiving player's own emote state is never overwritten by this message.
        if (context.player().method_5667().equals(this.targetId)) return;

        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(this.targetId);
        if (data == null) return;

        data.updateEmoteStates(this.data, this.layerData);
    }

    @Override
    public SyncEmoteMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        UUID playerId = friendlyByteBuf.readUUID();
        SyncEmoteData syncEmoteData = friendlyByteBuf.readCustomObject(SyncEmoteData.class);

        // The HashSet merges entries that are equal, so it can end up holding fewer items than
        // layerCount.
        int layerCount = friendlyByteBuf.readVarInt();
        Set<SyncLayerEmoteData> layerData = new HashSet<>();
        for (int i = 0; i < layerCount; i++) {
            SyncLayerEmoteData layerEmoteData = friendlyByteBuf.readCustomObject(SyncLayerEmoteData.class);
            layerData.add(layerEmoteData);
        }

        return new SyncEmoteMessage(playerId, syncEmoteData, layerData);
    }

    @Override
    public void encode(ByteBuf buf, SyncEmoteMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        friendlyByteBuf.writeUUID(value.targetId);
        friendlyByteBuf.writeCustomObject(value.data);

        // The count is written before the entries so decode knows how many objects to read.
        friendlyByteBuf.writeVarInt(value.layerData.size());
        value.layerData.forEach(friendlyByteBuf::writeCustomObject);
    }
}
