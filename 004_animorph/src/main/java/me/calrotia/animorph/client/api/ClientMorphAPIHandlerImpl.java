/*
 * Implements the client morph API by forwarding each call to shared AnimorphClient managers.
 * Controller registration and lookup go to the animations manager, and Molang queries go to the
 * queries registry. Each per-player getter first fetches the CustomMorphData for the UUID from the
 * players manager. When no data exists for that UUID, the getters return Optional.empty() or false
 * rather than null.
 */
package me.calrotia.animorph.client.api;

import java.util.Optional;
import java.util.UUID;

import me.calrotia.animorph.api.IFirstPersonProperty;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.ICustomMolangQuery;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.data.CustomMorphData;

public class ClientMorphAPIHandlerImpl implements ClientMorphAPIHandler {

    public ClientMorphAPIHandlerImpl() {
    }

    @Override
    public void registerController(String controllerName, AnimorphController controller) {
        AnimorphClient.getAnimationsManager().registerNativeController(controllerName, controller);
    }

    @Override
    public boolean hasController(String controllerName) {
        // A controller counts as registered only when the animations manager returns a non-null
        // native controller for the name.
        return AnimorphClient.getAnimationsManager().getNativeAnimationController(controllerName) != null;
    }

    @Override
    public <T extends IPlayerData> void addMolangQuery(ICustomMolangQuery<T> query) {
        AnimorphClient.getMolangQueriesRegistry().addQuery(query);
    }

    @Override
    public Optional<String> getPlayerModelId(UUID uuid) {
        CustomMorphData modelData = AnimorphClient.getPlayersManager().getPlayerModel(uuid);
        if (modelData == null)
            return Optional.empty();

        String modelId = modelData.getModelId();
        // A player with morph data but no model id still yields empty, so an empty result here
        // does not imply that hasModel is false.
        return modelId != null ? Optional.of(modelId) : Optional.empty();
    }

    @Override
    public boolean hasModel(UUID uuid) {
        return AnimorphClient.getPlayersManager().getPlayerModel(uuid) != null;
    }

    @Override
    public Optional<String> getEmoteId(UUID uuid) {
        CustomMorphData modelData = AnimorphClient.getPlayersManager().getPlayerModel(uuid);
        if (modelData == null) return Optional.empty();

        // Empty when the player has morph data but the emote state carries no emote id.
        String emoteId = modelData.getEmoteState().getEmoteId();
        return emoteId != null ? Optional.of(emoteId) : Optional.empty();
    }

    @Override
    public boolean isEmoting(UUID uuid) {
        CustomMorphData modelData = AnimorphClient.getPlayersManager().getPlayerModel(uuid);

        return modelData != null && modelData.getEmoteState().hasEmoting();
    }

    @Override
    public Optional<IFirstPersonProperty> getFirstPersonProperty(UUID uuid) {
        CustomMorphData modelData = AnimorphClient.getPlayersManager().getPlayerModel(uuid);
        if (modelData == null) return Optional.empty();

        // ofNullable maps a model property without a first-person setting to empty instead of
        // returning null.
        return Optional.ofNullable(modelData.getPlayerMorphInfo().getModelProperty().getFirstPersonProperty());
    }

}
