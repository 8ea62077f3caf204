/*
 * Applies a server-chosen model to one player on the client. decode reads a UUID and a model id.
 * handler looks that id up in the models registry and either removes the player's entry from
 * PlayersManager or stores a copy of the model's property in it. If the player resolves to an
 * IPlayerMorph entity, its animations, hitboxes, first-person property and geo model are rebuilt
 * to match. A ClientModelUpdateEvent then reports the new and previous model ids.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientModelUpdateEvent;
import me.calrotia.animorph.client.interfaces.HeldItemRendererAccessor;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.models.layers.PlayerArmImpl;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Both fields stay null when built through the MessageType constructor; only the two-argument
 * constructor, which decode uses, fills them.
 */
public class UpdateModelMessage extends AbstractMessage<UpdateModelMessage> {

  private String modelId;
  private UUID playerId;

  public UpdateModelMessage(MessageType messageType) {
    super(messageType);
  }

  public UpdateModelMessage(UUID playerId, String modelId) {
    this.playerId = playerId;
    this.modelId = modelId;
  }

  /**
   * Builds a message with no model id, which handler takes as the removal path if the registry
   * lookup yields null.
   */
  public UpdateModelMessage(UUID playerId) {
    this(playerId, null);
  }

  public void handler(ClientPlayNetworking.Context context) {
    PlayersManager playersManager = AnimorphClient.getPlayersManager();
    // An id with no registered model is handled like no id at all: empty becomes true and the
    // player's model is removed.
    ModelData modelData = AnimorphClient.getModelsManager().getRegisteredModel(modelId);
    boolean empty = modelData == null;
    class_1657 player = context.player();
    // otherPlayer can be null or a non-morph entity, in which case only the manager state changes
    // and the event still fires.
    class_1657 otherPlayer = player.method_37908().method_18470(playerId);
    CustomMorphData data = playersManager.getPlayerModelOrDefault(playerId);
    // Read before the manager is changed below, so the event carries the id that was active before
    // this message.
    String previousModelId = (String) ClientMorphAPI.getPlayerModelId(playerId).orElse(null);
    if (empty) {
      playersManager.removePlayerModel(playerId);
    } else {
      // Works on copy() of the registered property, not the registered object itself, and clears
      // its layers before storing it on the player's data.
      ModelProperty modelProperty = modelData.modelProperty().copy();
      modelProperty.resetLayers();
      data.getPlayerMorphInfo().setModelProperty(modelProperty);
      // data is either the existing record or a default from getPlayerModelOrDefault, so a first
      // model for a player gets a fresh record.
      playersManager.setPlayerModel(playerId, data);
    }
    if (otherPlayer instanceof IPlayerMorph playerMorph) {
      // Animations are stopped, default-model replacement is switched off and the extra
      // animatable's manager for this entity id is dropped before the data swap, so nothing
      // animates against the old model during the change.
      playerMorph.disableAnimations();       // Disable Animations
      playerMorph.animorph$setReplaceDefaultModel(false);
      playerMorph.animorph$getExtraAnimatable().animorph$removeManagerForId(playerMorph.animorph$getPlayer().method_5628());
      playerMorph.animorph$getModel().setData(data);
      if (empty) {
        // The removal path clears hitboxes and text cubes and restores a default-built
        // first-person property.
        playerMorph.animorph$setHitboxes(null);
        playerMorph.animorph$setFirstPersonProperty(new FirstPersonProperty.Builder().build());
        playerMorph.animorph$getModel().getData().getPlayerMorphInfo().getTextCubes().clear();
      } else {
        playerMorph.animorph$setHitboxes(modelData.modelProperty().getHitboxes());
        // Manager from the main animatable cache, keyed by the same entity id, and passed to
        // update so the new model uses it.
        AnimatableManager<IPlayerMorph> animatableManager = (AnimatableManager<IPlayerMorph>) playerMorph.getAnimatableInstanceCache().getManagerForId(playerMorph.animorph$getPlayer().method_5628());
        playerMorph.animorph$setFirstPersonProperty(modelData.modelProperty().getFirstPersonProperty());
        playerMorph.animorph$setAnimatorControllers(modelData.modelProperty().getIdsOfAnimationControllers());
        // Replacement is turned back on before update and animations are enabled only after it, so
        // they start on the new resource model; cubes are then rebuilt from the freshly baked
        // model.
        playerMorph.animorph$setReplaceDefaultModel(true);
        playerMorph.animorph$getModel().update(modelData.modelId(), animatableManager, playerMorph);  // Update to new resource model
        playerMorph.enableAnimations();
        BakedGeoModel bakedGeoModel = playerMorph.animorph$getModel().getBakedModel(playerMorph);
        playerMorph.animorph$getModel().updateCubes(bakedGeoModel);
      }
      // When method_7340 holds for the entity and the held item renderer implements
      // HeldItemRendererAccessor, the arm renderer reloads its animations and its PlayerArmImpl
      // cache is reset.
      if (otherPlayer.method_7340() && context.client().method_1561().method_43336() instanceof HeldItemRendererAccessor heldItemRendererAccessor) {
        heldItemRendererAccessor.animorph$getPlayerArmRenderer().getModel().reloadAnimations();
        ((PlayerArmImpl) heldItemRendererAccessor.animorph$getPlayerArmRenderer().getAnimatable()).resetCache();
      }
    }
    // The new id is null whenever empty is true, even if the message carried an id that was not
    // registered.
    ClientMorphAPI.getEventBus().fire(new ClientModelUpdateEvent(playerId, empty ? null : this.modelId, previousModelId));
  }

  @Override
  public UpdateModelMessage decode(ByteBuf buf) {
    FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
    UUID playerId = friendlyByteBuf.readUUID();
    String modelId = friendlyByteBuf.readUtf();
    return new UpdateModelMessage(playerId, modelId);
  }

  @Override
  public void encode(ByteBuf buf, UpdateModelMessage value) {
    // Only Used Server-Side
  }

}
