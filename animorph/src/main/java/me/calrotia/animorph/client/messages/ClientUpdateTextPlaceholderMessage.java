/*
 * Stores a text placeholder value on a player's morph model property, then rebuilds that player's
 * model cubes so text built from the placeholder can change. Players without morph data are
 * skipped. The cube rebuild happens only when the player entity is found in the local level and is
 * a morph.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.client.Minecraft;

public class ClientUpdateTextPlaceholderMessage extends AbstractMessage<ClientUpdateTextPlaceholderMessage> {

    private UUID playerId;
    private String placeholder;
    /**
     * This is the text stored for the placeholder key; sending the same placeholder again passes
     * the new value to setTextPlaceholder.
     */
    private String value;

    public ClientUpdateTextPlaceholderMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientUpdateTextPlaceholderMessage(UUID playerId, String placeholder, String value) {
        this.playerId = playerId;
        this.placeholder = placeholder;
        this.value = value;
    }

    public void handleOnClient() {
        PlayersManager playersManager = AnimorphClient.getPlayersManager();
        CustomMorphData data = playersManager.getPlayerModel(this.playerId);
        if (data == null) return;

        // The value is stored even if the player entity is not loaded, so a later cube build can
        // use it.
        data.getPlayerMorphInfo().getModelProperty().setTextPlaceholder(this.placeholder, this.value);

        if (Minecraft.getInstance().player.level().getPlayerByUUID(playerId) instanceof IPlayerMorph playerMorph) {
            // Rebuilds the cubes after storing the value, so the stored text can show without
            // waiting for a model update.
            playerMorph.animorph$getModel().updateCubes();
        }
    }

    @Override
    public ClientUpdateTextPlaceholderMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        // Reads UUID, placeholder and value in that order with compression disabled, as the layer
        // message also does.
        friendlyByteBuf.disableCompression();
        UUID id = friendlyByteBuf.readUUID();
        String ph = friendlyByteBuf.readUtf();
        String v = friendlyByteBuf.readUtf();
        return new ClientUpdateTextPlaceholderMessage(id, ph, v);
    }

    @Override
    public void encode(ByteBuf buf, ClientUpdateTextPlaceholderMessage value) {}
}
