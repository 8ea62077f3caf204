/*
 * Another empty-payload signal: encode writes no bytes and decode returns a new instance without
 * reading. Receipt on the client delegates to ClientResetArmModelMessage, and receipt on the
 * server has no effect.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.animorph.client.messages.ClientResetArmModelMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;

import net.minecraft.server.level.ServerPlayer;

public class ResetArmModelMessage extends AbstractMessage<ResetArmModelMessage> {
    public ResetArmModelMessage(MessageType type) {
        super(type);
    }

    public ResetArmModelMessage() {}

    public void handleOnServer(ServerPlayer sender) {
    }

    public void handleOnClient() {
        new ClientResetArmModelMessage().handleOnClient();
    }

    @Override
    public ResetArmModelMessage decode(ByteBuf buf) {
        // With no fields to restore, a new instance carries everything the sender's instance did.
        return new ResetArmModelMessage();
    }

    @Override
    public void encode(ByteBuf buf, ResetArmModelMessage value) {
        // no fields
    }
}
