/*
 * Forwards every static call unchanged to one registered ClientMorphAPIHandler, so other mods
 * never hold the handler themselves. The handler sits in a mutable static field set by register.
 * The event bus is a final static created with the class and does not depend on the handler. Query
 * methods return whatever the handler gives back, Optional or boolean, and add no checks of their
 * own.
 */
package me.calrotia.animorph.client.api;

import java.util.Optional;
import java.util.UUID;

import me.calrotia.animorph.api.IFirstPersonProperty;
import me.calrotia.animorph.api.event.AnimorphEventBus;
import me.calrotia.animorph.client.interfaces.ICustomMolangQuery;
import me.calrotia.animorph.client.interfaces.IPlayerData;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Static access to the client-side morph API for other mods. Each loader's client entry registers
 * the handler at start; the event bus exists from the start, so listeners can register before that.
 */
public final class ClientMorphAPI {
    private ClientMorphAPI() {}

    private static final AnimorphEventBus EVENT_BUS = new AnimorphEventBus();

    /**
     * Null until register runs. Every method below except getEventBus dereferences it, so calling
     * any of them earlier throws NullPointerException.
     */
    private static ClientMorphAPIHandler handler = null;

    /**
     * Nothing guards against a second call: a later register replaces the earlier handler for
     * every call after it.
     */
    public static void register(ClientMorphAPIHandler handler) {
        ClientMorphAPI.handler = handler;
    }

    /**
     * Works before register, because it reads only the final bus and never touches handler.
     */
    public static AnimorphEventBus getEventBus() {
        return EVENT_BUS;
    }

    public static void registerController(String id, AnimorphController controller) {
        handler.registerController(id, controller);
    }

    public static boolean hasController(String id) {
        return handler.hasController(id);
    }

    public static void registerMolangVariable(String name) {
        handler.registerMolangVariable(name);
    }

    public static <T extends IPlayerData> void addMolangQuery(ICustomMolangQuery<T> query) {
        handler.addMolangQuery(query);
    }

    public static Optional<String> getPlayerModelId(UUID playerId) {
        return handler.getPlayerModelId(playerId);
    }

    /**
     * Asks the handler directly instead of going through getPlayerModelId, and the answers can
     * differ. In ClientMorphAPIHandlerImpl, morph data whose model id is null gives true here but
     * an empty id there.
     */
    public static boolean hasModel(UUID playerId) {
        return handler.hasModel(playerId);
    }

    public static Optional<String> getEmoteId(UUID playerId) {
        return handler.getEmoteId(playerId);
    }

    public static boolean isEmoting(UUID playerId) {
        return handler.isEmoting(playerId);
    }

    public static Optional<IFirstPersonProperty> getFirstPersonProperty(UUID playerId) {
        return handler.getFirstPersonProperty(playerId);
    }

    /**
     * The overload without firstPerson leaves the default to the handler;
     * ClientMorphAPIHandlerImpl passes false.
     */
    public static Optional<GeoBone> getPlayerModelBone(UUID playerId, String boneName) {
        return handler.getPlayerModelBone(playerId, boneName);
    }

    public static Optional<GeoBone> getPlayerModelBone(UUID playerId, String boneName, boolean firstPerson) {
        return handler.getPlayerModelBone(playerId, boneName, firstPerson);
    }

    public static Optional<GeoBone> getPlayerLayerBone(UUID playerId, String layerId, String boneName) {
        return handler.getPlayerLayerBone(playerId, layerId, boneName);
    }

    public static Optional<GeoBone> getPlayerLayerBone(UUID playerId, String layerId, String boneName, boolean firstPerson) {
        return handler.getPlayerLayerBone(playerId, layerId, boneName, firstPerson);
    }

    /**
     * Only this four-argument form exists, so callers must always say whether they want the
     * first-person bone.
     */
    public static Optional<BoneTransformSnapshot> getPlayerLayerBoneSnapshot(UUID playerId, String layerId, String boneName, boolean firstPerson) {
        return handler.getPlayerLayerBoneSnapshot(playerId, layerId, boneName, firstPerson);
    }

    public static void registerRenderLayer(AnimorphRenderLayer layer) {
        handler.registerRenderLayer(layer);
    }

    /**
     * Passes the model id along with the layer, while the one-argument overload above passes the
     * layer alone.
     */
    public static void registerRenderLayer(String modelId, AnimorphRenderLayer layer) {
        handler.registerRenderLayer(modelId, layer);
    }

    /**
     * A null impulse is handed on as is, so the handler decides what a start without a push means.
     */
    public static void startRagdoll(UUID playerId, @Nullable Vec3 impulse) {
        handler.startRagdoll(playerId, impulse);
    }

    public static void stopRagdoll(UUID playerId) {
        handler.stopRagdoll(playerId);
    }

    public static boolean isRagdolled(UUID playerId) {
        return handler.isRagdolled(playerId);
    }
}
