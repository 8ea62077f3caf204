package me.calrotia.animorph.client.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.common.models.FirstPersonProperty;

import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Manages player models and their replacement states.
 */
public class PlayersManager {
    /**
     * Keyed by player UUID. A missing entry means the player uses the default model.
     */
    private final Map<UUID, CustomMorphData> playerModels = new HashMap<>();

    /**
     * Updates a player's model and associated data.
     *
     * @param playerMorph Player morph instance to update
     */
    public void updateModel(IPlayerMorph playerMorph) {
        // The morph data is looked up by UUID, but the animatable manager below is looked up by
        // entity id.
        CustomMorphData data = this.playerModels.get(playerMorph.animorph$getPlayer().getUUID());
        boolean empty = data == null;

        playerMorph.animorph$setReplaceDefaultModel(!empty);

        // The manager comes from the cache per entity id, so each player entity keeps its own
        // animation state.
        AnimatableManager<IPlayerMorph> animatableManager = (AnimatableManager<IPlayerMorph>) playerMorph.getAnimatableInstanceCache()
                .getManagerForId(playerMorph.animorph$getPlayer().getId());

        // With no entry, first-person settings go back to builder defaults, controllers are
        // dropped and the model is updated with a null id.
        if (empty) {
            // Reset the player model
            playerMorph.animorph$setFirstPersonProperty(new FirstPersonProperty.Builder().build()); // Reset first-person property
            playerMorph.animorph$setReplaceDefaultModel(false);
            playerMorph.animorph$setAnimatorControllers(null);
            playerMorph.animorph$getModel().update(
                    null, // Model ID for the default model
                    animatableManager,
                    playerMorph
            );
        } else {
            playerMorph.animorph$setFirstPersonProperty(data.getPlayerMorphInfo().getFirstPersonProperty());
            playerMorph.animorph$setReplaceDefaultModel(true);
            playerMorph.animorph$setAnimatorControllers(data.getPlayerMorphInfo().getModelProperty().getIdsOfAnimationControllers());
            // The data is set before update, so the model already holds this morph when it is
            // updated with its id.
            playerMorph.animorph$getModel().setData(data);
            playerMorph.animorph$getModel().update(
                    data.getModelId(),
                    animatableManager,
                    playerMorph
            );
        }
    }

    /**
     * Sets a player's model replacement.
     *
     * @param playerId      Player UUID
     * @param modelProperty Model property data
     */
    public void setPlayerModel(UUID playerId, CustomMorphData modelProperty) {
        // This replaces any earlier entry for the same UUID. It only takes effect on the next
        // updateModel call.
        this.playerModels.put(playerId, modelProperty);
    }

    /**
     * Removes a player's model replacement.
     *
     * @param playerId Player UUID
     */
    public void removePlayerModel(UUID playerId) {
        this.playerModels.remove(playerId);
    }

    /**
     * Gets the model data for a player.
     *
     * @param playerId Player UUID
     * @return Model data or null
     */
    public CustomMorphData getPlayerModel(UUID playerId) {
        return this.playerModels.get(playerId);
    }

    /*
     * Gets the model data for a player. If not found, returns a default instance.
     *
     * @param playerId Player UUID
     * @return Model data or default instance
     */
    public CustomMorphData getPlayerModelOrDefault(UUID playerId) {
        // The default instance is created on every miss and is never stored in the map.
        return this.playerModels.getOrDefault(playerId, new CustomMorphData());
    }

    /**
     * Gets the map of all player models.
     *
     * @return Map of player Models
     */
    public Map<UUID, CustomMorphData> getPlayerModels() {
        return this.playerModels;
    }
}
