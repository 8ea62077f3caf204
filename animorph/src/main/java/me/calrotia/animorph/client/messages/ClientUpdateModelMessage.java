/*
 * Switches a player's morph model on the client, or clears it when the model id does not resolve
 * to a registered model. handleOnClient updates the PlayersManager entry first. Then, if the
 * player entity is a morph, it tears down its animation and model state and rebuilds that state
 * from the new model. For the local player it also reloads the first-person arm renderer. It ends
 * by firing a ClientModelUpdateEvent with both the new and the previous model ids. decode reads
 * only the player UUID and the model id.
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
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.cache.object.BakedGeoModel;

public class ClientUpdateModelMessage extends AbstractMessage<ClientUpdateModelMessage> {

    private String modelId;
    private UUID playerId;

    public ClientUpdateModelMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientUpdateModelMessage(UUID playerId, String modelId) {
        this.playerId = playerId;
        this.modelId = modelId;
    }

    /**
     * Leaves modelId null.
     */
    public ClientUpdateModelMessage(UUID playerId) {
        this(playerId, null);
    }

    public void handleOnClient() {
        PlayersManager playersManager = AnimorphClient.getPlayersManager();
        ModelData modelData = AnimorphClient.getModelsManager().getRegisteredModel(modelId);

        // An id that is not registered is handled as removing the player's model.
        boolean empty = modelData == null;

        Player player = Minecraft.getInstance().player;
        Player otherPlayer = player.level().getPlayerByUUID(playerId);

        // If the UUID lookup in the level finds nobody and the id is the local player's own, the
        // local player entity is used instead.
        if (otherPlayer == null && this.playerId.equals(player.getUUID())) {
            otherPlayer = player;
        }

        // The data is fetched before any removal, so that even on removal the same object is
        // handed to the entity's model below.
        CustomMorphData data = playersManager.getPlayerModelOrDefault(playerId);
        // The previous id is read before anything changes, so the event reports the model that was
        // replaced.
        String previousModelId = ClientMorphAPI.getPlayerModelId(playerId).orElse(null);

        if (empty) {
            playersManager.removePlayerModel(playerId);
        } else {
            // The registered model's property is copied and its layers are reset before it is
            // stored. The first-person property is taken straight from the registered model.
            ModelProperty modelProperty = modelData.modelProperty().copy();

            modelProperty.resetLayers();
            data.getPlayerMorphInfo().setModelProperty(modelProperty);
            data.getPlayerMorphInfo().setFirstPersonProperty(modelData.modelProperty().getFirstPersonProperty());

            playersManager.setPlayerModel(playerId, data);
        }

        if (otherPlayer instanceof IPlayerMorph playerMorph) {

            // This teardown runs for both removal and switching: animations are disabled,
            // replacement of the default model is turned off, the extra manager keyed by the
            // entity id is removed, and the data is attached.
            playerMorph.disableAnimations();
            playerMorph.animorph$setReplaceDefaultModel(false);
            playerMorph.animorph$getExtraAnimatable().animorph$removeManagerForId(playerMorph.animorph$getPlayer().getId());
            playerMorph.animorph$getModel().setData(data);

            if (empty) {
                // On removal the hitboxes are cleared, a default first-person property is set, and
                // the text cubes are emptied.
                playerMorph.animorph$setHitboxes(null);
                playerMorph.animorph$setFirstPersonProperty(new FirstPersonProperty.Builder().build());
                playerMorph.animorph$getModel().getData().getPlayerMorphInfo().getTextCubes().clear();
            } else {
                playerMorph.animorph$setHitboxes(modelData.modelProperty().getHitboxes());

                // The manager is looked up in the animatable instance cache by the player's entity
                // id and then passed to the model update.
                AnimatableManager<IPlayerMorph> animatableManager = (AnimatableManager<IPlayerMorph>) playerMorph
                        .getAnimatableInstanceCache()
                        .getManagerForId(playerMorph.animorph$getPlayer().getId());
                playerMorph.animorph$setFirstPersonProperty(modelData.modelProperty().getFirstPersonProperty());
                playerMorph.animorph$setAnimatorControllers(modelData.modelProperty().getIdsOfAnimationControllers());

                // Replacement is enabled again only after hitboxes, first-person property and
                // controllers are set, and before the model is updated.
                playerMorph.animorph$setReplaceDefaultModel(true);

                playerMorph.animorph$getModel().update(modelData.modelId(), animatableManager, playerMorph);
                playerMorph.enableAnimations();

                // The cubes are rebuilt from the baked model that results from the update just
                // done.
                BakedGeoModel bakedGeoModel = playerMorph.animorph$getModel().getBakedModel(playerMorph);
                playerMorph.animorph$getModel().updateCubes(bakedGeoModel);
            }

            // Only for the local player, and only when the item-in-hand renderer has the accessor,
            // are the arm model's animations reloaded and the arm animatable's cache reset.
            if (otherPlayer.isLocalPlayer() && Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer() instanceof HeldItemRendererAccessor heldItemRendererAccessor) {
                heldItemRendererAccessor.animorph$getPlayerArmRenderer().getModel().reloadAnimations();
                ((PlayerArmImpl) heldItemRendererAccessor.animorph$getPlayerArmRenderer().getAnimatable()).resetCache();
            }
        }

        // A removal reports null as the new model id.
        ClientMorphAPI.getEventBus().fire(new ClientModelUpdateEvent(playerId, empty ? null : modelId, previousModelId));
    }

    @Override
    public ClientUpdateModelMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        // Fields are read as UUID then UTF string, matching the sender's write order.
        UUID id = friendlyByteBuf.readUUID();
        String model =friendlyByteBuf.readUtf();
        return new ClientUpdateModelMessage(id, model);
    }

    @Override
    public void encode(ByteBuf buf, ClientUpdateModelMessage value) {}
}
