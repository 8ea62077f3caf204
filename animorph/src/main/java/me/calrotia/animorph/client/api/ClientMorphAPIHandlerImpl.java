/*
 * Implements the client-side morph API by forwarding to the managers, caches and registries
 * exposed statically on AnimorphClient. Player queries read the CustomMorphData from the players
 * manager and turn each missing link into an empty Optional or false instead of throwing. Bone
 * lookups resolve a baked GeckoLib model and search it by name through BoneLookupCache. Layer
 * lookups first record the request in BoneContextCache and prefer the bone it already holds.
 * Ragdoll calls pass the current level game time, or 0 when no level is loaded, to RagdollManager.
 */
package me.calrotia.animorph.client.api;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.calrotia.animorph.api.IFirstPersonProperty;
import me.calrotia.animorph.api.LayerType;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.cache.BoneContextCache;
import me.calrotia.animorph.client.cache.BoneLookupCache;
import me.calrotia.animorph.client.interfaces.ICustomMolangQuery;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.ragdoll.RagdollManager;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.math.MathParser;
import software.bernie.geckolib.loading.math.value.Variable;

public class ClientMorphAPIHandlerImpl implements ClientMorphAPIHandler {
    @Override
    public void registerController(String id, AnimorphController controller) {
        AnimorphClient.getAnimationsManager().registerNativeController(id, controller);
    }

    @Override
    public boolean hasController(String id) {
        // A null controller from the animations manager is the only signal of absence.
        return AnimorphClient.getAnimationsManager().getNativeAnimationController(id) != null;
    }

    @Override
    public void registerMolangVariable(String name) {
        // The variable is registered globally with GeckoLib's math parser with an initial value of
        // 0.
        MathParser.registerVariable(new Variable(name, 0d));
    }

    @Override
    public <T extends IPlayerData> void addMolangQuery(ICustomMolangQuery<T> query) {
        AnimorphClient.getMolangQueriesRegistry().addQuery(query);
    }

    @Override
    public Optional<String> getPlayerModelId(UUID playerId) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(playerId);

        if (data == null)
            return Optional.empty();

        String modelId = data.getModelId();

        // Empty both when the player has no morph data and when the data carries no model id.
        return modelId != null ? Optional.of(modelId) : Optional.empty();
    }

    @Override
    public boolean hasModel(UUID playerId) {
        return AnimorphClient.getPlayersManager().getPlayerModel(playerId) != null;
    }

    @Override
    public Optional<String> getEmoteId(UUID playerId) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(playerId);

        if (data == null)
            return Optional.empty();

        String emoteId = data.getEmoteState().getEmoteId();

        // Same pattern as the model id: no data or a null emote id both give empty.
        return emoteId != null ? Optional.of(emoteId) : Optional.empty();
    }

    @Override
    public boolean isEmoting(UUID playerId) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(playerId);

        // A player without morph data counts as not emoting.
        return data != null && data.getEmoteState().hasEmoting();
    }

    @Override
    public Optional<IFirstPersonProperty> getFirstPersonProperty(UUID playerId) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(playerId);

        // Each link of the chain is checked, because any of data, morph info or model property may
        // be null; the first-person property itself may also be null, hence ofNullable below.
        if (data == null || data.getPlayerMorphInfo() == null || data.getPlayerMorphInfo().getModelProperty() == null)
            return Optional.empty();

        return Optional.ofNullable(data.getPlayerMorphInfo().getModelProperty().getFirstPersonProperty());
    }

    @Override
    public Optional<GeoBone> getPlayerModelBone(UUID playerId, String boneName) {
        // Defaults to the third-person model.
        return getPlayerModelBone(playerId, boneName, false);
    }

    @Override
    public Optional<GeoBone> getPlayerModelBone(UUID playerId, String boneName, boolean firstPerson) {
        // A null or blank name returns before any world or model lookup.
        if (boneName == null || boneName.isBlank()) {
            return Optional.empty();
        }

        // This path has no first-person source, so every first-person request returns empty.
        if (firstPerson) {
            return Optional.empty();
        }

        IPlayerMorph playerMorph = getPlayerMorph(playerId);

        if (playerMorph == null || playerMorph.animorph$getModel() == null) {
            return Optional.empty();
        }

        // The baked model is obtained for this particular morph instance, so bones belong to that
        // player's current model.
        BakedGeoModel bakedModel = playerMorph.animorph$getModel().getBakedModel(playerMorph);
        if (bakedModel == null) {
            return Optional.empty();
        }

        return BoneLookupCache.getBone(bakedModel, boneName);
    }

    @Override
    public Optional<GeoBone> getPlayerLayerBone(UUID playerId, String layerId, String boneName) {
        // Defaults to the third-person layer model.
        return getPlayerLayerBone(playerId, layerId, boneName, false);
    }

    @Override
    public Optional<GeoBone> getPlayerLayerBone(UUID playerId, String layerId, String boneName, boolean firstPerson) {
        if (layerId == null || layerId.isBlank() || boneName == null || boneName.isBlank()) {
            return Optional.empty();
        }

        // Tracking runs on every call with valid ids, before the cache read, so even requests that
        // end up empty are recorded.
        BoneContextCache.track(playerId, layerId, boneName, firstPerson);

        // A cached bone wins, and it is the only way a first-person request can return a bone.
        Optional<GeoBone> cached = BoneContextCache.get(playerId, layerId, boneName, firstPerson);
        if (cached.isPresent()) {
            return cached;
        }

        // First-person misses stop here; the baked-model fallback below is third-person only.
        if (firstPerson) {
            return Optional.empty();
        }

        IPlayerMorph playerMorph = getPlayerMorph(playerId);
        if (playerMorph == null || playerMorph.animorph$getModel() == null) {
            return Optional.empty();
        }

        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(playerId);
        if (data == null || data.getPlayerMorphInfo() == null || data.getPlayerMorphInfo().getModelProperty() == null) {
            return Optional.empty();
        }

        // Only layers declared as MODEL in the model property have bones; an unknown layer id
        // yields null, which also fails this check.
        LayerType layerType = data.getPlayerMorphInfo().getModelProperty().getLayers().get(layerId);
        if (layerType != LayerType.MODEL) {
            return Optional.empty();
        }

        ModelLayer modelLayer = AnimorphClient.getModelsManager().getLayerModel(layerId);
        if (modelLayer == null) {
            return Optional.empty();
        }

        // The baked layer model is chosen by the layer's model id and the player's skin model
        // type, so one layer id can resolve to different bones for different skins.
        BakedGeoModel bakedLayerModel = AnimorphClient.getModelsManager()
                .getLayerModel(modelLayer.modelId(), playerMorph.animorph$getPlayer().getSkin().model());

        if (bakedLayerModel == null) {
            return Optional.empty();
        }

        return BoneLookupCache.getBone(bakedLayerModel, boneName);
    }

    @Override
    public Optional<BoneTransformSnapshot> getPlayerLayerBoneSnapshot(UUID playerId, String layerId, String boneName, boolean firstPerson) {
        if (layerId == null || layerId.isBlank() || boneName == null || boneName.isBlank()) {
            return Optional.empty();
        }

        BoneContextCache.track(playerId, layerId, boneName, firstPerson);
        // No fallback exists: if the cache holds no snapshot for this key the result is empty,
        // even though the key was just tracked.
        return BoneContextCache.getSnapshot(playerId, layerId, boneName, firstPerson);
    }

    @Override
    public void registerRenderLayer(AnimorphRenderLayer layer) {
        // Global layers run for every model at dispatch time.
        RenderLayerRegistry.register(layer);
    }

    @Override
    public void registerRenderLayer(String modelId, AnimorphRenderLayer layer) {
        // These layers run only when dispatch is called with this model id, after all global
        // layers.
        RenderLayerRegistry.register(modelId, layer);
    }

    @Override
    public void startRagdoll(UUID playerId, @Nullable Vec3 impulse) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded the start tick is 0, so the ragdoll is timed from tick 0.
        long currentTick = mc.level != null ? mc.level.getGameTime() : 0L;
        // Weights come from the player's model property; a player without one gets an empty map.
        Map<String, Float> boneWeights = getRagdollBoneWeightsForPlayer(playerId);

        RagdollManager.getInstance().start(playerId, impulse, currentTick, boneWeights);
    }

    /**
     * Returns an empty map when the player has no morph data, no morph info or no model property,
     * otherwise whatever the property holds.
     */
    private Map<String, Float> getRagdollBoneWeightsForPlayer(UUID playerId) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(playerId);
        if (data != null && data.getPlayerMorphInfo() != null) {
            ModelProperty prop = data.getPlayerMorphInfo().getModelProperty();
            if (prop == null) {
                return Collections.emptyMap();
            }
            return prop.getRagdollBoneWeights();
        }

        return Collections.emptyMap();
    }

    @Override
    public void stopRagdoll(UUID playerId) {
        RagdollManager.getInstance().stop(playerId);
    }

    @Override
    public boolean isRagdolled(UUID playerId) {
        Minecraft mc = Minecraft.getInstance();
        // The current tick is passed in, so the answer depends on elapsed time, not only on
        // whether start was called.
        long currentTick = mc.level != null ? mc.level.getGameTime() : 0L;
        return RagdollManager.getInstance().isRagdolled(playerId, currentTick);
    }

    private IPlayerMorph getPlayerMorph(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        // Any missing piece, including a null id, yields null so callers treat it as no morph.
        if (minecraft == null || minecraft.level == null || playerId == null) {
            return null;
        }

        Player player = minecraft.level.getPlayerByUUID(playerId);
        // A player not found in the level or whose class does not implement IPlayerMorph fails the
        // pattern match and yields null.
        if (player instanceof IPlayerMorph playerMorph) {
            return playerMorph;
        }

        return null;
    }
}
