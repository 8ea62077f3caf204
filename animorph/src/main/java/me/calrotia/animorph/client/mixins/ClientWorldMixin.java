/*
 * Hooks the client world's entity handler to keep morph state in line with tracking. When an
 * entity starts being tracked, PlayersManager refreshes its model, and if the local player is
 * emoting, a SyncEmoteMessage with the current ticks of its main and layer emotes is sent to the
 * server naming that entity. When an entity stops being tracked, its emote is cleared, its model
 * reset and default-model replacement turned off.
 */
package me.calrotia.animorph.client.mixins;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.messages.SyncEmoteMessage;
import me.calrotia.animorph.client.models.EmoteState;
import me.calrotia.animorph.client.utils.ExternalUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.world.ClientWorld$ClientEntityHandler")
public abstract class ClientWorldMixin {

  /**
   * Runs after the List.add call, so the entity is already in the tracked list when the model
   * update and emote sync happen.
   */
  @Inject(method = "startTracking(Lnet/minecraft/entity/Entity;)V",
          at = @At(value = "INVOKE",
                   target = "Ljava/util/List;add(Ljava/lang/Object;)Z",
                   shift = At.Shift.AFTER))
  public void startTracking(class_1297 entity, CallbackInfo ci) {
    var client = class_310.method_1551();

    if (entity instanceof IPlayerMorph playerMorph) {
      AnimorphClient.getPlayersManager().updateModel(playerMorph);
    }

    if (client.field_1724 != null) {
      // The local player is cast without a check, so it is expected to always implement
      // IPlayerMorph.
      final IPlayerMorph localPlayerMorph = (IPlayerMorph) client.field_1724;
      if (localPlayerMorph.animorph$getModel().getData().getEmoteState().hasEmoting()) {
        final UUID playerUniqueId = entity.method_5667();
        Set<SyncLayerEmoteData> layerEmoteData = localPlayerMorph.animorph$getModel().getData().getLayersEmoteState()
                .getLayers().values()
                .stream()
                .filter(layerInfo -> {
                  final ModelLayer layer = AnimorphClient.getModelsManager().getLayerModel(layerInfo.getLayerId());
                  if (layer == null) {
                    return false;
                  }
                  final long layerInstanceId = ExternalUtils.getLayerInstanceId(localPlayerMorph, layer);
                  final IAnimationController layerController = localPlayerMorph.getLayerController(layerInstanceId, "emote");
                  if (layerController instanceof IAnimationController<?> layerAnimationController) {
                    layerInfo.setCurrentAnimationTick(layerAnimationController.animorph$getCurrentAnimationTick());
                    return true;
                  }
                  return false;
                })
                .map(layerInfo -> SyncLayerEmoteData.of(layerInfo.getLayerId(), layerInfo.getEmoteId(), layerInfo.getCurrentAnimationTick()))
                .collect(Collectors.toSet());
        final SyncEmoteData syncEmoteData;
        // The main emote tick is saved in the EmoteState before being copied into the sync data.
        if (localPlayerMorph.getController("emote") instanceof IAnimationController<?> animationController) {
          final EmoteState emoteState = localPlayerMorph.animorph$getModel().getData().getEmoteState();
          emoteState.setCurrentAnimationTick(animationController.animorph$getCurrentAnimationTick());
          syncEmoteData = SyncEmoteData.of(emoteState.getEmoteId(), emoteState.getCurrentAnimationTick());
        } else {
          syncEmoteData = SyncEmoteData.of("empty", -1D /* Only the layer emotes are synced */);
        }
        // Nothing is sent when the main emote is unsynced and no layer survived the filter.
        if (syncEmoteData.animationTick() == -1D && layerEmoteData.isEmpty()) {
          return;
        }
        // The message names the entity that just started being tracked, not the local player.
        AnimorphClient.getClientAPI().getMessagesManager().sendMessageToServer(new SyncEmoteMessage(playerUniqueId, syncEmoteData, layerEmoteData));
      }
    }
  }

  /**
   * Runs at HEAD, before the handler's own stop-tracking code.
   */
  @Inject(method = "stopTracking(Lnet/minecraft/entity/Entity;)V", at = @At("HEAD"))
  public void stopTracking(class_1297 entity, CallbackInfo ci) {
    if (entity instanceof IPlayerMorph playerMorph) {
      playerMorph.animorph$getModel().getData().getEmoteState().setEmoteId(null);
      // A null model id is passed to update, and clearing replace-default makes the dispatcher
      // mixin's getRenderer leave the normal renderer in place for this entity.
      playerMorph.animorph$getModel().update(null, playerMorph.getAnimatableInstanceCache().getManagerForId(playerMorph.animorph$getPlayer().method_5628()), playerMorph);
      playerMorph.animorph$setReplaceDefaultModel(false);
    }
  }

}
