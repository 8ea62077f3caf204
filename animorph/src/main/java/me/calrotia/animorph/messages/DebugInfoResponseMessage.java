package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.debug.DebugWireFormat;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.models.PlayerStateSync;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-to-server message carrying the client-side debug snapshot of a player. The server
 * compares it with its own state and reports the result to whoever requested it:
 *
 * <ul>
 *     <li>A <strong>player initiator</strong> receives a single
 *         {@link ShowDebugReportMessage}.</li>
 *     <li>A <strong>non-player initiator</strong> (e.g. the console) receives raw technical
 *         text built by {@link #buildRawTechnicalReport}.</li>
 * </ul>
 */
public class DebugInfoResponseMessage extends AbstractMessage<DebugInfoResponseMessage> {

    /**
     * Maps the target player's UUID to the {@link CommandSourceStack} that initiated the
     * request. A response without a pending entry is ignored.
     */
    private static final Map<UUID, CommandSourceStack> pendingRequests = new ConcurrentHashMap<>();

    /** Register a pending debug info request from a command source to a target player. */
    public static void registerPending(UUID targetPlayerId, CommandSourceStack source) {
        // A newer request for the same target replaces the older one, so only the latest requester
        // gets the report.
        pendingRequests.put(targetPlayerId, source);
    }

    private UUID playerId;
    private String modelId;
    private long contentHash;
    private boolean hasCustomHitboxes;
    private java.util.Map<HitboxPoseType, me.calrotia.animorph.common.models.ModelHitbox> hitboxes;
    private Set<String> activeLayerIds;
    /**
     * The subset of {@link #activeLayerIds} whose layer could not be resolved on the client.
     */
    private Set<String> unresolvedLayerIds;
    private Set<String> animatorControllerIds;

    /**
     * Client-side render path snapshot: the render type name and whether the model is a layer.
     */
    private String renderType;
    private boolean isLayer;

    /**
     * Per-field hashes of the client's active model, diffed on the server when the content
     * hash mismatches.
     */
    private Map<String, Long> fieldHashes;

    public DebugInfoResponseMessage(MessageType type) {
        super(type);
    }

    public DebugInfoResponseMessage(UUID playerId, String modelId, long contentHash,
                                    boolean hasCustomHitboxes,
                                    Map<HitboxPoseType, ModelHitbox> hitboxes,
                                    Set<String> activeLayerIds,
                                    Set<String> unresolvedLayerIds,
                                    Set<String> animatorControllerIds,
                                    String renderType,
                                    boolean isLayer,
                                    Map<String, Long> fieldHashes) {
        this.playerId = playerId;
        this.modelId = modelId;
        this.contentHash = contentHash;
        this.hasCustomHitboxes = hasCustomHitboxes;
        this.hitboxes = hitboxes;
        this.activeLayerIds = activeLayerIds;
        this.unresolvedLayerIds = unresolvedLayerIds;
        this.animatorControllerIds = animatorControllerIds;
        this.renderType = renderType;
        this.isLayer = isLayer;
        this.fieldHashes = fieldHashes;
    }

    /**
     * Handles the client's response. If a pending request exists for this player, builds the
     * report and sends it to the requester; otherwise does nothing.
     */
    public void handleOnServer(ServerPlayer player) {
        // The pending entry is keyed by the sender's UUID, not by the playerId in the payload.
        // Removing it consumes the request, so a second or unrequested response is dropped.
        CommandSourceStack source = pendingRequests.remove(player.getUUID());
        if (source == null) {
            return; // no pending request
        }

        AnimorphBase mod = AnimorphBase.getInstance();
        // The pending entry is already removed at this point, so the requester gets no report if
        // the mod instance is missing.
        if (mod == null) {
            return;
        }

        // Gather server-side data.
        PlayerStateSync serverState = mod.getPlayersManager().getPlayerState(player);
        // This lookup loads and persists the player's state if it is not cached yet.
        String serverModelId = serverState.getModelId();
        // -1 means the server does not know the model id. An unknown model yields an empty
        // field-hash map instead.
        long serverContentHash = mod.getModelsManager().getModelById(serverModelId)
                .map(ModelData::contentHash).orElse(-1L);
        Map<String, Long> serverFieldHashes = mod.getModelsManager().getModelById(serverModelId)
                .map(ModelData::debugFieldHashes).orElse(Map.of());
        // Null hitboxes count as having no custom hitboxes.
        boolean serverHasCustomHitboxes = serverState.getHitboxes() != null && serverState.getHitboxes().hasCustomHitboxes();

        // getPlayer() returns null for a non-player source such as the console.
        ServerPlayer executor = source.getPlayer();
        if (executor != null) {
            // Player initiator — send the structured debug payload to their client.
            ShowDebugReportMessage report = new ShowDebugReportMessage(
                    player.getName().getString(),
                    serverModelId, serverContentHash, serverHasCustomHitboxes, true, serverFieldHashes,
                    modelId, contentHash, hasCustomHitboxes,
                    hitboxes, activeLayerIds, unresolvedLayerIds, animatorControllerIds,
                    renderType, isLayer, fieldHashes);
            mod.getServerAPI().getMessagesManager().sendMessageToClient(executor, report);
        } else {
            // Non-player initiator — raw technical text.
            boolean hashMatches = serverContentHash == contentHash;
            // Field hashes are diffed only when the content hashes differ. The empty string left
            // otherwise also suppresses the diverging-fields line.
            String diverging = hashMatches
                    ? ""
                    : DebugWireFormat.diffFieldHashes(serverFieldHashes, fieldHashes);
            for (String line : buildRawTechnicalReport(
                    player.getName().getString(), serverModelId, serverContentHash,
                    serverHasCustomHitboxes, diverging)) {
                source.sendSystemMessage(Component.literal(line));
            }
        }
    }

    /**
     * Builds the raw, unformatted technical report from the given server-side snapshot and
     * this message's client fields.
     */
    private List<String> buildRawTechnicalReport(String targetPlayerName, String serverModelId,
                                                 long serverContentHash, boolean serverHasCustomHitboxes,
                                                 String diverging) {
        List<String> rawLines = new ArrayList<>();

        rawLines.add("--- Animorph debug report for " + targetPlayerName + " ---");

        rawLines.add("[Server] modelId=" + serverModelId + " contentHash=" + serverContentHash + " hasCustomHitboxes=" + serverHasCustomHitboxes);
        rawLines.add("[Client] modelId=" + modelId + " contentHash=" + contentHash + " hasCustomHitboxes=" + hasCustomHitboxes);

        if (!serverModelId.equals(modelId)) {
            rawLines.add("  !! MISMATCH: server and client disagree on the active model");
        }
        if (serverContentHash != contentHash) {
            rawLines.add("  !! MISMATCH: model content hash differs (client model is stale or out of sync)");
            // The diff can be empty even when the hashes differ. In that case only the mismatch
            // line is shown.
            if (!diverging.isEmpty()) {
                rawLines.add("  !! Diverging field(s): " + diverging);
            }
        }
        if (serverHasCustomHitboxes != hasCustomHitboxes) {
            rawLines.add("  !! MISMATCH: hasCustomHitboxes differs between server and client");
        }

        // Client-side render path snapshot.
        rawLines.add("[Client] renderType=" + renderType + " isLayer=" + isLayer);

        rawLines.add("[Client] animatorControllers=" + animatorControllerIds);
        rawLines.add("[Client] activeLayers=" + activeLayerIds);
        if (!unresolvedLayerIds.isEmpty()) {
            rawLines.add("  !! " + unresolvedLayerIds.size() + " layer(s) unresolved on client (getLayer() == null): " + unresolvedLayerIds);
        }

        // Per-pose hitbox lines are listed only when the client reports custom hitboxes.
        if (hasCustomHitboxes) {
            hitboxes.forEach((pose, hitbox) -> rawLines.add("  hitbox[" + pose + "] size=" + hitbox.size() + " eyeHeight=" + hitbox.eyeHeight()));
        }

        return rawLines;
    }

    public void handleOnClient() {
        // Nothing to do on the client.
    }

    @Override
    public DebugInfoResponseMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        // The fields are read in exactly the order encode writes them, with no tags. Reordering
        // either side misreads every field after the change.
        UUID playerId = friendlyByteBuf.readUUID();
        String modelId = friendlyByteBuf.readUtf();
        long contentHash = friendlyByteBuf.readLong();
        boolean hasCustomHitboxes = friendlyByteBuf.readBoolean();
        Map<HitboxPoseType, me.calrotia.animorph.common.models.ModelHitbox> hitboxes = DebugWireFormat.readHitboxes(friendlyByteBuf);
        Set<String> activeLayerIds = DebugWireFormat.readStringSet(friendlyByteBuf);
        Set<String> unresolvedLayerIds = DebugWireFormat.readStringSet(friendlyByteBuf);
        Set<String> animatorControllerIds = DebugWireFormat.readStringSet(friendlyByteBuf);
        String renderType = friendlyByteBuf.readUtf();
        boolean isLayer = friendlyByteBuf.readBoolean();
        Map<String, Long> fieldHashes = DebugWireFormat.readFieldHashes(friendlyByteBuf);
        return new DebugInfoResponseMessage(
                playerId, modelId, contentHash, hasCustomHitboxes, hitboxes,
                activeLayerIds, unresolvedLayerIds, animatorControllerIds,
                renderType, isLayer, fieldHashes);
    }

    @Override
    public void encode(ByteBuf buf, DebugInfoResponseMessage value) {
        // Unlike ConnectSocketMessage and EmoteMessage, compression is left at the buffer's
        // default here. Decode does the same, so both sides still agree.
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.writeUUID(value.playerId);
        friendlyByteBuf.writeUtf(value.modelId);
        friendlyByteBuf.writeLong(value.contentHash);
        friendlyByteBuf.writeBoolean(value.hasCustomHitboxes);
        DebugWireFormat.writeHitboxes(friendlyByteBuf, value.hitboxes);
        DebugWireFormat.writeStringSet(friendlyByteBuf, value.activeLayerIds);
        DebugWireFormat.writeStringSet(friendlyByteBuf, value.unresolvedLayerIds);
        DebugWireFormat.writeStringSet(friendlyByteBuf, value.animatorControllerIds);
        friendlyByteBuf.writeUtf(value.renderType);
        friendlyByteBuf.writeBoolean(value.isLayer);
        DebugWireFormat.writeFieldHashes(friendlyByteBuf, value.fieldHashes);
    }

}
