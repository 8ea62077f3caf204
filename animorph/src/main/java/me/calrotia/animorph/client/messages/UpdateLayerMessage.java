/*
 * Shows or hides a model layer on a player's morph on the client. decode reads the player UUID,
 * the layer id, a layer type by ordinal and a show flag. handler needs tracked morph data for the
 * player and stops without it. It then removes any animation manager the player holds for that
 * layer's instance, adds or removes the layer in both the model property and the layer emote
 * state, and fires a ClientLayerUpdateEvent.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientLayerUpdateEvent;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.ExternalUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;

public class UpdateLayerMessage extends AbstractMessage<UpdateLayerMessage> {

    private UUID playerId;
    private String layerId;
    private LayerType layerType;
    private boolean show;

    public UpdateLayerMessage(MessageType messageType) {
        super(messageType);
    }

    public UpdateLayerMessage(UUID playerId, String layerId, LayerType layerType, boolean show) {
        this.playerId = playerId;
        this.layerId = layerId;
        this.layerType = layerType;
        this.show = show;
    }

    public void handler(ClientPlayNetworking.Context context) {
        PlayersManager playersManager = AnimorphClient.getPlayersManager();

        CustomMorphData data = playersManager.getPlayerModel(this.playerId);
        // Without morph data, nothing changes and no event fires.
        if (data == null) return;

        class_1657 player = context.player();
        class_1657 otherPlayer = player.method_37908().method_18470(this.playerId);
        // The manager keyed by the layer's instance id is removed on both show and hide; a player
        // not found in the world, or a layer that is not a ModelLayer, skips this step.
        if (otherPlayer instanceof IPlayerMorph playerMorph) {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(this.layerId);
            if (layer instanceof ModelLayer modelLayer) {
                long layerInstanceId = ExternalUtils.getLayerInstanceId(playerMorph, modelLayer);
                playerMorph.animorph$getExtraAnimatable().animorph$removeManagerForId(layerInstanceId);
            }
        }

        // The model property and the layer emote state are updated as a pair with the same layer
        // id, so both list the same layers afterwards.
        if (show) {
            data.getPlayerMorphInfo().getModelProperty().addLayer(this.layerId, this.layerType);
            data.getLayersEmoteState().addLayer(this.layerId, this.layerType);
        } else {
            data.getPlayerMorphInfo().getModelProperty().removeLayer(this.layerId);
            data.getLayersEmoteState().removeLayer(this.layerId);
        }

        ClientMorphAPI.getEventBus().fire(new ClientLayerUpdateEvent(this.playerId, this.layerId, this.layerType, this.show));
    }

    @Override
    public UpdateLayerMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();
        UUID playerId = friendlyByteBuf.readUUID();
        String layerId = friendlyByteBuf.readUtf();
        // The type travels as a varint ordinal and is mapped back through LayerType.getByOrdinal,
        // so the enum order must match on both ends.
        LayerType layerType = LayerType.getByOrdinal(friendlyByteBuf.readVarInt());
        boolean show = friendlyByteBuf.readBoolean();
        return new UpdateLayerMessage(playerId, layerId, layerType, show);
    }

    @Override
    public void encode(ByteBuf buf, UpdateLayerMessage value) {

    }
}
