/*
 * Tells the client to refresh one player's model. The only payload is the target UUID, written by
 * encode and read by decode. handler looks the UUID up in the receiving player's world and, when
 * the result is an IPlayerMorph, asks the players manager to update that player's model.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;

public class SyncModelMessage extends AbstractMessage<SyncModelMessage> {

    private UUID targetId;

    public SyncModelMessage(MessageType messageType) {
        super(messageType);
    }

    public SyncModelMessage(UUID targetId) {
        this.targetId = targetId;
    }

    public void handler(ClientPlayNetworking.Context context) {
        // A missing entity, or one that does not implement IPlayerMorph, fails the instanceof
        // check, so such ids are dropped silently.
        class_1297 player = context.player().method_37908().method_18470(this.targetId);
        if (player instanceof IPlayerMorph playerMorph) {
            AnimorphClient.getPlayersManager().updateModel(playerMorph);
        }
    }

    @Override
    public SyncModelMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        UUID playerId = friendlyByteBuf.readUUID();
        return new SyncModelMessage(playerId);
    }

    @Override
    public void encode(ByteBuf buf, SyncModelMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.writeUUID(value.targetId);
    }
}
