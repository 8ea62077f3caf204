/*
 * Tells the client to refresh the morph model of the player with the decoded UUID through the
 * players manager. decode reads a single UUID, and handleOnClient looks that player up in the
 * local player's level.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.client.Minecraft;

public class ClientSyncModelMessage extends AbstractMessage<ClientSyncModelMessage> {
    private UUID targetId;

    public ClientSyncModelMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientSyncModelMessage(UUID targetId) {
        this.targetId = targetId;
    }

    public void handleOnClient() {
        Minecraft minecraft = Minecraft.getInstance();

        // Nothing happens when the UUID matches no player in the current level, or when the player
        // is not an IPlayerMorph.
        if (minecraft.player.level().getPlayerByUUID(targetId) instanceof IPlayerMorph playerMorph) {
            AnimorphClient.getPlayersManager().updateModel(playerMorph);
            return;
        }
    }

    @Override
    public ClientSyncModelMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        return new ClientSyncModelMessage(friendlyByteBuf.readUUID());
    }

    @Override
    public void encode(ByteBuf buf, ClientSyncModelMessage value) {

    }
}
