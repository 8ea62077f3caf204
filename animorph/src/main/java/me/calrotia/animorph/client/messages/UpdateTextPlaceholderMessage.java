/*
 * Sets one text placeholder to a value in the stored model property of a given player, then has
 * that player's entity rebuild its cubes so shown text follows the new value. Messages for players
 * without a stored model are dropped.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class UpdateTextPlaceholderMessage extends AbstractMessage<UpdateTextPlaceholderMessage> {

  private UUID playerId;
  private String placeholder;
  private String value;

  public UpdateTextPlaceholderMessage(MessageType messageType) {
    super(messageType);
  }

  public UpdateTextPlaceholderMessage(UUID player, String placeholder, String value) {
    this.playerId = player;
    this.placeholder = placeholder;
    this.value = value;
  }

  public void handler(ClientPlayNetworking.Context context) {
    PlayersManager playersManager = AnimorphClient.getPlayersManager();
    // getPlayerModel, unlike getPlayerModelOrDefault, can give null; then the update is ignored
    // rather than creating a record.
    CustomMorphData data = playersManager.getPlayerModel(this.playerId);
    if (data == null) {
      return;
    }
    // Written into the player's own copy of the property, so it stays until a new model replaces
    // that copy.
    data.getPlayerMorphInfo().getModelProperty().setTextPlaceholder(this.placeholder, this.value);
    // The cube rebuild only happens while the player's entity can be found; otherwise only the
    // stored value changes and is picked up when the model is next built.
    if (context.player().method_37908().method_18470(this.playerId) instanceof IPlayerMorph playerMorph) {
      playerMorph.animorph$getModel().updateCubes();
    }
  }

  @Override
  public UpdateTextPlaceholderMessage decode(ByteBuf buf) {
    FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
    // Compression is switched off before any read, so the payload is expected in its uncompressed
    // form.
    friendlyByteBuf.disableCompression();
    UUID playerId = friendlyByteBuf.readUUID();
    String placeholder = friendlyByteBuf.readUtf();
    String value = friendlyByteBuf.readUtf();
    return new UpdateTextPlaceholderMessage(playerId, placeholder, value);
  }

  @Override
  public void encode(ByteBuf buf, UpdateTextPlaceholderMessage value) {

  }

}
