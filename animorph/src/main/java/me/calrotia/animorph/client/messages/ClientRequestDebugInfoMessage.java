/*
 * Collects the local player's morph state and sends it to the server as a
 * DebugInfoResponseMessage. The state covers the model id, the registered content hash and
 * per-field hashes, custom hitboxes per pose, configured layer ids split into all and unresolved,
 * animator controllers, render type and layer flag. handleOnClient does everything in one pass
 * once the player exists and is an IPlayerMorph. Absent pieces fall back to empty or sentinel
 * values, so a response still goes out.
 */
package me.calrotia.animorph.client.messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.animorph.messages.DebugInfoResponseMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public class ClientRequestDebugInfoMessage {

    public ClientRequestDebugInfoMessage() {}

    public void handleOnClient() {
        LocalPlayer player = Minecraft.getInstance().player;

        if (player == null) return;

        if (!(player instanceof IPlayerMorph playerMorph)) return;

        // When the player has no model id, the literal id "empty" is looked up and reported
        // instead.
        String modelId = ClientMorphAPI.getPlayerModelId(player.getUUID()).orElse("empty");

        ModelData registeredModel = AnimorphClient.getModelsManager().getRegisteredModel(modelId);

        // -1 marks a model id the models manager has no registration for, and the field hashes
        // then go out as an empty map.
        long contentHash = registeredModel != null ? registeredModel.contentHash() : -1L;
        Map<String, Long> fieldHashes = registeredModel != null
                ? registeredModel.debugFieldHashes()
                : Map.of();

        Hitboxes hitboxes = playerMorph.animorph$getHitboxes();
        // Hitboxes are reported only when present and custom; otherwise the flag is false and the
        // map below stays empty.
        boolean hasCustomHitboxes = hitboxes != null && hitboxes.hasCustomHitboxes();

        Map<HitboxPoseType, ModelHitbox> hitboxMap = new HashMap<>();
        if (hasCustomHitboxes) {
            // Copied into a new HashMap, so the message holds a separate map from the player's
            // Hitboxes.
            hitboxMap.putAll(hitboxes.getHitboxMap());
        }

        // A missing model or missing model data leaves modelProperty null, which leaves both layer
        // sets empty, the render type blank and isLayer false.
        ModelProperty modelProperty = playerMorph.animorph$getModel() != null
                && playerMorph.animorph$getModel().getData() != null
                ? playerMorph.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty()
                : null;

        Set<String> activeLayerIds = new HashSet<>();
        Set<String> unresolvedLayerIds = new HashSet<>();
        if (modelProperty != null) {
            // Every configured layer id counts as active, and ids the models manager cannot
            // resolve are also recorded as unresolved, so the unresolved set is always a subset of
            // the active one.
            modelProperty.getLayers().keySet().forEach(layerId -> {
                activeLayerIds.add(layerId);
                if (AnimorphClient.getModelsManager().getLayer(layerId) == null) {
                    unresolvedLayerIds.add(layerId);
                }
            });
        }

        Set<String> animatorControllerIds = playerMorph.animorph$getAnimatorControllers();
        String renderType = modelProperty != null ? modelProperty.getRenderType() : null;
        boolean isLayer = modelProperty != null && modelProperty.isLayer();

        // Null controller sets and render types are replaced with Set.of() and "", so neither
        // field is sent as null.
        DebugInfoResponseMessage response = new DebugInfoResponseMessage(
                player.getUUID(),
                modelId,
                contentHash,
                hasCustomHitboxes,
                hitboxMap,
                activeLayerIds,
                unresolvedLayerIds,
                animatorControllerIds != null ? animatorControllerIds : Set.of(),
                renderType != null ? renderType : "",
                isLayer,
                fieldHashes
        );

        AnimorphClient.getClientAPI().sendMessageToServer(response);
    }
}
