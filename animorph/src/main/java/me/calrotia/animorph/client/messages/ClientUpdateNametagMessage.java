/*
 * Sets whether a player's nametag is hidden on their client-side morph properties, using a UUID
 * and a boolean that decode reads in that order.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

public class ClientUpdateNametagMessage extends AbstractMessage<ClientUpdateNametagMessage> {

    private UUID playerId;
    /**
     * True hides the nametag and false shows it.
     */
    private boolean hide;

    public ClientUpdateNametagMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientUpdateNametagMessage(UUID playerId, boolean hide) {
        this.playerId = playerId;
        this.hide = hide;
    }

    public void handleOnClient() {
        PlayersManager playersManager = AnimorphClient.getPlayersManager();
        CustomMorphData data = playersManager.getPlayerModel(this.playerId);
        // A player without morph data is ignored, so nothing is stored for players who are not
        // morphed.
        if (data == null) return;

        ModelProperty modelProperty = data.getPlayerMorphInfo().getModelProperty();
        // If the morph data has no model property, the message has no effect.
        if (modelProperty != null) {
            modelProperty.setHideNametag(this.hide);
        }
    }

    @Override
    public ClientUpdateNametagMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        // The UUID is read before the boolean, and the sender must write them in that order.
        UUID id = friendlyByteBuf.readUUID();
        boolean h = friendlyByteBuf.readBoolean();
        return new ClientUpdateNametagMessage(id, h);
    }

    @Override
    public void encode(ByteBuf buf, ClientUpdateNametagMessage value) {}
}
