/*
 * Carries a player's UUID and that player's Hitboxes to the client, where handleOnClient hands
 * both to ClientUpdateHitboxesMessage; the server handler is a no-op. The wire layout is the UUID
 * first, then the Hitboxes written as a custom object. decode must read the fields in the same
 * order that encode writes them.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.messages.ClientUpdateHitboxesMessage;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class UpdateHitboxesMessage extends AbstractMessage<UpdateHitboxesMessage> {

    private UUID playerId;
    private Hitboxes hitboxes;

    public UpdateHitboxesMessage(MessageType messageType) {
        super(messageType);
    }

    /**
     * Builds a message ready to send; the MessageType constructor is the one whose instance only
     * decodes.
     */
    public UpdateHitboxesMessage(UUID playerId, Hitboxes hitboxes) {
        this.playerId = playerId;
        this.hitboxes = hitboxes;
    }

    /**
     * Incoming copies on the server are ignored.
     */
    public void handleOnServer(ServerPlayer sender) {}

    public void handleOnClient() {
        new ClientUpdateHitboxesMessage(playerId, hitboxes).handleOnClient();
    }

    @Override
    public UpdateHitboxesMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        UUID playerId = friendlyBuf.readUUID();
        // Hitboxes.class selects the type that readCustomObject rebuilds, and the cast narrows its
        // result to Hitboxes.
        Hitboxes hitboxes = (Hitboxes) friendlyBuf.readCustomObject(Hitboxes.class);
        return new UpdateHitboxesMessage(playerId, hitboxes);
    }

    @Override
    public void encode(ByteBuf buf, UpdateHitboxesMessage msg) {
        FriendlyByteBuf friendlyBuf = new FriendlyByteBuf(buf);
        friendlyBuf.writeUUID(msg.playerId);
        friendlyBuf.writeCustomObject(msg.hitboxes);
    }
}
