/*
 * Declares the operations that ClientMorphAPI forwards to, one method for each static method
 * there, with the same parameters. They cover controller and Molang registration, per-player
 * queries keyed by UUID that return Optional or boolean, bone lookups in model or layer geometry,
 * render-layer registration and ragdoll control.
 */
package me.calrotia.animorph.client.api;

import java.util.Optional;
import java.util.UUID;

import me.calrotia.animorph.api.IFirstPersonProperty;
import me.calrotia.animorph.client.interfaces.ICustomMolangQuery;
import me.calrotia.animorph.client.interfaces.IPlayerData;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * The client-side morph API, registered once through {@link ClientMorphAPI#register}.
 */
public interface ClientMorphAPIHandler {
    void registerController(String id, AnimorphController controller);

    boolean hasController(String id);

    void registerMolangVariable(String name);

    <T extends IPlayerData> void addMolangQuery(ICustomMolangQuery<T> query);

    Optional<String> getPlayerModelId(UUID playerId);

    boolean hasModel(UUID playerId);

    Optional<String> getEmoteId(UUID playerId);

    boolean isEmoting(UUID playerId);

    Optional<IFirstPersonProperty> getFirstPersonProperty(UUID playerId);

    /**
     * Implementations choose the perspective for this form; ClientMorphAPIHandlerImpl delegates
     * with firstPerson false.
     */
    Optional<GeoBone> getPlayerModelBone(UUID playerId, String boneName);

    Optional<GeoBone> getPlayerModelBone(UUID playerId, String boneName, boolean firstPerson);

    Optional<GeoBone> getPlayerLayerBone(UUID playerId, String layerId, String boneName);

    Optional<GeoBone> getPlayerLayerBone(UUID playerId, String layerId, String boneName, boolean firstPerson);

    Optional<BoneTransformSnapshot> getPlayerLayerBoneSnapshot(UUID playerId, String layerId, String boneName, boolean firstPerson);

    void registerRenderLayer(AnimorphRenderLayer layer);

    void registerRenderLayer(String modelId, AnimorphRenderLayer layer);

    /**
     * impulse is nullable, so implementations must accept a start with no push.
     */
    void startRagdoll(UUID playerId, @Nullable Vec3 impulse);

    void stopRagdoll(UUID playerId);

    boolean isRagdolled(UUID playerId);
}
