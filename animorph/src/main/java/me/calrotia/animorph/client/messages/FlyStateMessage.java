/*
 * Applies a player's flight flags on the client: decode reads the player UUID and then two
 * booleans, and handler copies the fly state and the allow-flight flag onto that player's morph
 * data from the players manager. A UUID for which the manager returns no data is ignored.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class FlyStateMessage extends AbstractMessage<FlyStateMessage> {

    private UUID playerId;
    private boolean flyState;
    private boolean allowFlight;

    public FlyStateMessage(MessageType messageType) {
        super(messageType);
    }

    public FlyStateMessage(UUID playerId, boolean flyState, boolean allowFlight) {
        this.playerId = playerId;
        this.flyState = flyState;
        this.allowFlight = allowFlight;
    }


    public void handler(ClientPlayNetworking.Context context) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(this.playerId);
        // A player unknown to the players manager is skipped without error, and neither flag is
        // stored.
        if (data == null) return;

        data.setFlyState(this.flyState);
        data.setAllowFlight(this.allowFlight);
    }

    @Override
    public FlyStateMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        // Read order is fixed: UUID, fly state, then allow flight.
        UUID playerId = friendlyByteBuf.readUUID();
        boolean flyState = friendlyByteBuf.readBoolean();
        boolean allowFlight = friendlyByteBuf.readBoolean();
        return new FlyStateMessage(playerId, flyState, allowFlight);
    }

    @Override
    public void encode(ByteBuf buf, FlyStateMessage value) { }
}
