/*
 * Carries another player's emote state from the server and applies it to that player's client-side
 * morph data. decode reads the target UUID, the main SyncEmoteData, then a VarInt count followed
 * by that many SyncLayerEmoteData objects. handleOnClient passes both to
 * CustomMorphData.updateEmoteStates. It ignores messages aimed at the local player and players
 * with no tracked morph data.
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
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.client.Minecraft;

public class ClientSyncEmoteMessage extends AbstractMessage<ClientSyncEmoteMessage> {

    private SyncEmoteData data;
    private UUID targetId;
    private Set<SyncLayerEmoteData> layerData;

    /**
     * Creates the instance that decodes incoming messages; its fields stay null, and decode
     * returns a separate populated instance.
     */
    public ClientSyncEmoteMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientSyncEmoteMessage(UUID targetId,
                                  SyncEmoteData data,
                                  Set<SyncLayerEmoteData> layerData) {
        this.targetId = targetId;
        this.data = data;
        this.layerData = layerData;
    }

    public void handleOnClient() {
        if (Minecraft.getInstance().player.getUUID().equals(targetId)) return;

        CustomMorphData morphData = AnimorphClient.getPlayersManager().getPlayerModel(targetId);

        if (morphData == null) return;

        morphData.updateEmoteStates(
                data,
                layerData
        );
    }

    @Override
    public ClientSyncEmoteMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        UUID playerId = friendlyByteBuf.readUUID();
        SyncEmoteData syncEmoteData = friendlyByteBuf.readCustomObject(SyncEmoteData.class);
        int layerCount = friendlyByteBuf.readVarInt();
        // Layers are collected into a HashSet, so equal decoded entries collapse into one; a count
        // of zero yields an empty set.
        Set<SyncLayerEmoteData> layerData = new HashSet<>();
        for (int i = 0; i < layerCount; i++) {
            layerData.add(friendlyByteBuf.readCustomObject(SyncLayerEmoteData.class));
        }

        return new ClientSyncEmoteMessage(
                playerId,
                syncEmoteData,
                layerData
        );
    }

    @Override
    public void encode(ByteBuf buf, ClientSyncEmoteMessage value) {
    }
}
