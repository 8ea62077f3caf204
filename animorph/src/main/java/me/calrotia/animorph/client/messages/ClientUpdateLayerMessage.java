/*
 * Applies a server-sent show or hide of one layer to a player's client-side morph data. decode
 * reads the fields into a new message, and handleOnClient then does the work. If the player has no
 * morph data, handleOnClient stops at once. Otherwise it updates the model property's layer list
 * and the per-layer emote state, including a colour override, and then fires a
 * ClientLayerUpdateEvent with the player id, layer id, type and show flag. Before a model layer is
 * shown for the first time, it removes the animation manager held for that layer instance on the
 * player.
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
import me.calrotia.animorph.client.models.LayerEmoteState;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.ExternalUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class ClientUpdateLayerMessage extends AbstractMessage<ClientUpdateLayerMessage> {

    private UUID playerId;
    private String layerId;
    private LayerType layerType;
    /**
     * True shows the layer and false hides it; the flag also picks which branch of handleOnClient
     * runs.
     */
    private boolean show;
    /**
     * A value of -1 clears the colour override, and any other value is stored as the override.
     */
    private int color;

    /**
     * Leaves every field unset; decode builds the populated instance.
     */
    public ClientUpdateLayerMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientUpdateLayerMessage(UUID playerId, String layerId, LayerType layerType, boolean show, int color) {
        this.playerId = playerId;
        this.layerId = layerId;
        this.layerType = layerType;
        this.show = show;
        this.color = color;
    }

    public void handleOnClient() {
        PlayersManager playersManager = AnimorphClient.getPlayersManager();
        CustomMorphData data = playersManager.getPlayerModel(this.playerId);
        if (data == null) return;

        Player player = Minecraft.getInstance().player;
        // This is null when the player is not loaded in the level, and the instanceof check then
        // skips removing the manager.
        Player otherPlayer = player.level().getPlayerByUUID(playerId);

        // A layer counts as new only when it is being shown and its id is not yet a key in the
        // model property's layers map, so showing it again only refreshes its colour.
        boolean isNew = show && !data.getPlayerMorphInfo().getModelProperty().getLayers().containsKey(layerId);
        if (isNew && otherPlayer instanceof IPlayerMorph playerMorph) {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(layerId);
            if (layer instanceof ModelLayer modelLayer) {
                // The instance id comes from both the player and the layer, so each player's copy
                // of a layer has its own manager entry.
                long layerInstanceId = ExternalUtils.getLayerInstanceId(playerMorph, modelLayer);
                playerMorph.animorph$getExtraAnimatable().animorph$removeManagerForId(layerInstanceId);
            }
        }

        if (show) {
            if (isNew) {
                // A texture layer already listed in the textureLayers of one of the current model
                // layers is not added to the model property again, but it still gets an emote
                // state.
                if (!isNestedTextureLayer(data, layerId, layerType)) {
                    data.getPlayerMorphInfo().getModelProperty().addLayer(layerId, layerType);
                }
                // An emote state is created only if none exists, so a state left behind by an
                // earlier hide of a texture layer is reused.
                if (data.getLayersEmoteState().getLayer(layerId) == null) {
                    data.getLayersEmoteState().addLayer(layerId, layerType);
                }
            }
            LayerEmoteState layerEmoteState = data.getLayersEmoteState().getLayer(layerId);
            if (layerEmoteState != null) {
                // For example, 0x00FF00 is stored as the override, while -1 stores null.
                layerEmoteState.setColorOverride(color == -1 ? null : color);
            }
        } else {
            data.getPlayerMorphInfo().getModelProperty().removeLayer(layerId);
            // A hidden texture layer keeps its emote state, and one is created if it is missing,
            // so its colour is still recorded. A hidden layer of any other type loses its emote
            // state.
            if (layerType == LayerType.TEXTURE) {
                LayerEmoteState layerEmoteState = data.getLayersEmoteState().getLayer(layerId);
                if (layerEmoteState == null) {
                    data.getLayersEmoteState().addLayer(layerId, layerType);
                    layerEmoteState = data.getLayersEmoteState().getLayer(layerId);
                }
                if (layerEmoteState != null) {
                    layerEmoteState.setColorOverride(color == -1 ? null : color);
                }
            } else {
                data.getLayersEmoteState().removeLayer(layerId);
            }
        }

        // The event fires for both show and hide, but not when the early return above was taken.
        ClientMorphAPI.getEventBus().fire(new ClientLayerUpdateEvent(playerId, layerId, layerType, show));
    }

    @Override
    public ClientUpdateLayerMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();
        UUID id = friendlyByteBuf.readUUID();
        String lid = friendlyByteBuf.readUtf();
        LayerType type = LayerType.getByOrdinal(friendlyByteBuf.readVarInt());
        boolean s = friendlyByteBuf.readBoolean();
        int c = friendlyByteBuf.readInt();
        return new ClientUpdateLayerMessage(id, lid, type, s, c);
    }

    @Override
    public void encode(ByteBuf buf, ClientUpdateLayerMessage value) {}

    /**
     * Returns true only for a TEXTURE layer whose id appears in the textureLayers of any
     * ModelLayer among the current model's layers. Ids that do not resolve to a ModelLayer are
     * skipped.
     */
    private static boolean isNestedTextureLayer(CustomMorphData data, String layerId, LayerType layerType) {
        if (layerType != LayerType.TEXTURE) return false;
        for (String modelLayerId : data.getPlayerMorphInfo().getModelProperty().getModelLayers()) {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(modelLayerId);
            if (layer instanceof ModelLayer modelLayer && modelLayer.textureLayers().contains(layerId)) {
                return true;
            }
        }
        return false;
    }
}
