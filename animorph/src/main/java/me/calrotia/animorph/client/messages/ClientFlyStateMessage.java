/*
 * Copies the flight flags for one player from a server message into that player's CustomMorphData
 * held by PlayersManager; decode reads the player UUID and then the fly and allow-flight booleans
 * in that order.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

/**
 * Message sent from server to client to update fly state for a player.
 */
public class ClientFlyStateMessage extends AbstractMessage<ClientFlyStateMessage> {
    private UUID playerId;
    private boolean flyState;
    private boolean allowFlight;

    public ClientFlyStateMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientFlyStateMessage(UUID playerId, boolean flyState, boolean allowFlight) {
        this.playerId = playerId;
        this.flyState = flyState;
        this.allowFlight = allowFlight;
    }

    public void handleOnClient() {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(this.playerId);
        // A player with no morph entry has nothing to update, so the message is dropped rather
        // than kept for later.
        if (data == null) {
            return;
        }

        // getPlayerModel returns the object stored in the manager's map, so this change is visible
        // to every later reader of that entry.
        data.setFlyState(this.flyState);
        data.setAllowFlight(this.allowFlight);
    }

    @Override
    public ClientFlyStateMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        UUID id = friendlyByteBuf.readUUID();
        boolean flyState = friendlyByteBuf.readBoolean();
        boolean allowFlight = friendlyByteBuf.readBoolean();

        return new ClientFlyStateMessage(id, flyState, allowFlight);
    }

    @Override
    public void encode(ByteBuf buf, ClientFlyStateMessage value) {
    }
}
