/*
 * Tracks which morph each player currently uses, keyed by player UUID, and pushes that choice onto
 * a player's IPlayerMorph. Callers set or remove entries, then updateModel reads the entry and
 * either resets the player to defaults or applies the morph's first-person settings, animation
 * controllers and model id.
 */
package me.calrotia.animorph.client.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.common.models.FirstPersonProperty;

import software.bernie.geckolib.animation.AnimatableManager;

public class PlayersManager {

    /**
     * Shared live map; getPlayerModels exposes it directly, so outside edits affect the next
     * updateModel.
     */
    private final Map<UUID, CustomMorphData> playerModels = new HashMap<>();

    public void updateModel(IPlayerMorph playerMorph) {
        final CustomMorphData data = playerModels.get(playerMorph.animorph$getPlayer().method_5667());
        // A missing entry, not a flag inside the data, is what marks a player as unmorphed.
        final boolean empty = data == null;
        playerMorph.animorph$setReplaceDefaultModel(!empty);

        // The manager is fetched from the animatable cache by the number from method_5628 and
        // passed to the model update in both branches.
        final AnimatableManager<IPlayerMorph> animatableManager = (AnimatableManager<IPlayerMorph>) playerMorph.getAnimatableInstanceCache().getManagerForId(playerMorph.animorph$getPlayer().method_5628());
        // Unmorphed players get a default FirstPersonProperty, no controllers and a null model id.
        if (empty) {
            playerMorph.animorph$setFirstPersonProperty(new FirstPersonProperty.Builder().build());
            playerMorph.animorph$setReplaceDefaultModel(false);
            playerMorph.animorph$setAnimatorControllers(null);
            playerMorph.animorph$getModel().update(null, animatableManager, playerMorph);
            return;
        }

        // All values applied below come from the stored CustomMorphData; the model is updated
        // last, after the controllers are set.
        playerMorph.animorph$setFirstPersonProperty(data.getPlayerMorphInfo().getFirstPersonProperty());
        playerMorph.animorph$setReplaceDefaultModel(true);
        playerMorph.animorph$setAnimatorControllers(data.getPlayerMorphInfo().getModelProperty().getIdsOfAnimationControllers());
        playerMorph.animorph$getModel().update(data.getModelId(), animatableManager, playerMorph);
    }

    public void setPlayerModel(UUID playerId, CustomMorphData modelProperty) {
        playerModels.put(playerId, modelProperty);
    }

    public void removePlayerModel(UUID playerId) {
        playerModels.remove(playerId);
    }

    public CustomMorphData getPlayerModel(UUID playerId) {
        return playerModels.get(playerId);
    }

    public CustomMorphData getPlayerModelOrDefault(UUID playerId) {
        // The fallback CustomMorphData is built fresh on every call and is not stored in the map.
        return playerModels.getOrDefault(playerId, new CustomMorphData());
    }

    public Map<UUID, CustomMorphData> getPlayerModels() {
        // Returns the backing map itself rather than a copy.
        return playerModels;
    }
}
