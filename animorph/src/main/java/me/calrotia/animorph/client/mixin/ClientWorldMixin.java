/*
 * Hooks the client level's entity tracking callbacks to keep morph players' models in step. When
 * an entity starts being tracked, a morph player gets its model refreshed from the players
 * manager, and the local player also reloads its first-person arm animations. Then, if the local
 * player is emoting, its main and layer emote ticks are sent to the server, tagged with the newly
 * tracked entity's UUID. When tracking ends, a morph player's emote and model are cleared and it
 * goes back to the default renderer.
 */
package me.calrotia.animorph.client.mixin;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.HeldItemRendererAccessor;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.EmoteState;
import me.calrotia.animorph.client.models.layers.PlayerArmImpl;
import me.calrotia.animorph.client.utils.ExternalUtils;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;
import me.calrotia.animorph.messages.SyncEmoteMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.multiplayer.ClientLevel$EntityCallbacks")
public abstract class ClientWorldMixin {

    /**
     * Runs after the List.add call inside onTrackingStart.
     */
    @Inject(method = "onTrackingStart(Lnet/minecraft/world/entity/Entity;)V", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z", shift = At.Shift.AFTER))
    public void startTracking(Entity entity, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (entity instanceof IPlayerMorph playerMorph) {
            AnimorphClient.getPlayersManager().updateModel(playerMorph);

            if (entity == client.player
                // Reload the first-person arm model for the local player
                && client.getEntityRenderDispatcher().getItemInHandRenderer() instanceof HeldItemRendererAccessor accessor
            ) {
                // Reloads the arm model's animations and resets the arm animatable's cache, so the
                // first-person arm reflects the player's refreshed model.
                accessor.animorph$getPlayerArmRenderer().getModel().reloadAnimations();
                ((PlayerArmImpl) accessor.animorph$getPlayerArmRenderer().getAnimatable()).resetCache();
            }
        }

        // This part runs for every tracked entity, not only players, as long as a local player
        // exists.
        if (client.player != null) {
            IPlayerMorph clientPlayerMorph = (IPlayerMorph) client.player;

            EmoteState emoteState = clientPlayerMorph.animorph$getModel().getData().getEmoteState();
            if (emoteState.hasEmoting()) {
                SyncEmoteData syncEmoteData;
                UUID playerUniqueId = entity.getUUID();

                // A layer is kept only if its layer model is known and its per-instance emote
                // controller exists. Each kept entry has its stored tick set to that controller's
                // current tick before it is copied into sync data.
                Set<SyncLayerEmoteData> layerEmoteData =
                    clientPlayerMorph.animorph$getModel().getData().getLayersEmoteState().getLayers().values()
                        .stream()
                        .filter(layerInfo -> {
                            ModelLayer layer = AnimorphClient.getModelsManager().getLayerModel(layerInfo.getLayerId());
                            if (layer != null) {
                                long layerInstanceId = ExternalUtils.getLayerInstanceId(clientPlayerMorph, layer);
                                IAnimationController controller = clientPlayerMorph.getLayerController(layerInstanceId, "emote");

                                if (controller instanceof IAnimationController<?> layerAnimationController) {
                                    layerInfo.setCurrentAnimationTick(layerAnimationController.animorph$getCurrentAnimationTick());
                                    return true;
                                }
                            }

                            return false;
                        })
                        .map(layerInfo -> SyncLayerEmoteData.of(layerInfo.getLayerId(), layerInfo.getEmoteId(), layerInfo.getCurrentAnimationTick()))
                        .collect(Collectors.toSet());

                // The main emote controller supplies the tick; without a controller, the id empty
                // with tick -1 stands for no main emote.
                if (clientPlayerMorph.getController("emote")
                    instanceof IAnimationController<?> animationController) {
                    emoteState.setCurrentAnimationTick(animationController.animorph$getCurrentAnimationTick());

                    syncEmoteData = SyncEmoteData.of(emoteState.getEmoteId(), emoteState.getCurrentAnimationTick());
                } else {
                    syncEmoteData = SyncEmoteData.of("empty", -1);
                }

                // Nothing is sent when there is neither a main emote tick nor any layer data.
                if (syncEmoteData.animationTick() == -1 && layerEmoteData.isEmpty()) return;
                AnimorphClient.getClientAPI().sendMessageToServer(new SyncEmoteMessage(playerUniqueId, syncEmoteData, layerEmoteData));
            }
        }
    }

    /**
     * Runs at the start of onTrackingEnd, before the vanilla handling.
     */
    @Inject(method = "onTrackingEnd(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"))
    public void stopTracking(Entity entity, CallbackInfo ci) {
        if (entity instanceof IPlayerMorph playerMorph) {
            playerMorph.animorph$getModel().getData().getEmoteState().setEmoteId(null);
            // Runs after the emote id is cleared, so the update sees no emote; the animation
            // manager is found by the player's entity id.
            playerMorph.animorph$getModel().update(
                null,
                playerMorph.getAnimatableInstanceCache().getManagerForId(playerMorph.animorph$getPlayer().getId()),
                playerMorph
            );
            // With replacement off, the dispatcher mixin stops swapping in the morph renderer for
            // this player.
            playerMorph.animorph$setReplaceDefaultModel(false);
        }
    }
}
