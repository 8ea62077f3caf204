/*
 * Carries a player's UUID, an is-flying flag and an allow-flight flag; on the client the three
 * values go to ClientFlyStateMessage, and the server handler does nothing. Encoding writes the
 * UUID, isFlying and allowFlight in that order, and decoding reads them back in the same order,
 * with compression left at the FriendlyByteBuf default.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.messages.ClientFlyStateMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

/**
 * Fly-state broadcast for a player.
 */
public class FlyStateMessage extends AbstractMessage<FlyStateMessage> {

    private UUID playerId;
    private boolean isFlying;

    private boolean allowFlight;

    public FlyStateMessage(MessageType type) {
        super(type);
    }

    /**
     * All three fields are set only here; the type-only constructor leaves them at their defaults,
     * a null UUID and false flags.
     */
    public FlyStateMessage(UUID playerId, boolean isFlying, boolean allowFlight) {
        this.playerId = playerId;
        this.isFlying = isFlying;
        this.allowFlight = allowFlight;
    }

    public void handleOnServer(ServerPlayer sender) {

    }

    public void handleOnClient() {
        new ClientFlyStateMessage(playerId, isFlying, allowFlight).handleOnClient();
    }

    @Override
    public FlyStateMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        // The read order must match encode; swapping the two booleans would silently exchange
        // isFlying and allowFlight, since each is a single boolean.
        UUID id = friendlyByteBuf.readUUID();
        boolean flying = friendlyByteBuf.readBoolean();
        boolean allow = friendlyByteBuf.readBoolean();

        return new FlyStateMessage(id, flying, allow);
    }

    @Override
    public void encode(ByteBuf buf, FlyStateMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        friendlyByteBuf.writeUUID(value.playerId);
        friendlyByteBuf.writeBoolean(value.isFlying);
        friendlyByteBuf.writeBoolean(value.allowFlight);
    }

}
