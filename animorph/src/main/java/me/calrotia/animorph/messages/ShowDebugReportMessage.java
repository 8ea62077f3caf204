/*
 * Carries a debug report about one player's model to a client, where ClientShowDebugReportMessage
 * reads it through the accessors; the server handler is empty. The fields form two blocks: the
 * server-prefixed values, then the client-prefixed values together with the layer, animator
 * controller and render details. encode and decode walk the fields in one fixed order, using
 * FriendlyByteBuf for scalars and DebugWireFormat helpers for maps and sets, so adding or moving a
 * field means changing both methods together.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.messages.ClientShowDebugReportMessage;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.debug.DebugWireFormat;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class ShowDebugReportMessage extends AbstractMessage<ShowDebugReportMessage> {

    /**
     * The server-prefixed fields form the first block on the wire, written in declaration order
     * and ending with serverFieldHashes.
     */
    private String targetPlayerName;
    private String serverModelId;
    private long serverContentHash;
    private boolean serverHasCustomHitboxes;
    private boolean serverTracksHitboxes;
    private Map<String, Long> serverFieldHashes;
    /**
     * The remaining fields form the second block and are also written in declaration order, ending
     * with clientFieldHashes.
     */
    private String clientModelId;
    private long clientContentHash;
    private boolean clientHasCustomHitboxes;
    private Map<HitboxPoseType, ModelHitbox> clientHitboxes;
    private Set<String> activeLayerIds;
    private Set<String> unresolvedLayerIds;
    private Set<String> animatorControllerIds;
    private String renderType;
    private boolean isLayer;
    private Map<String, Long> clientFieldHashes;

    public ShowDebugReportMessage(MessageType type) { super(type); }

    /**
     * Each argument is stored as given, with no copy of the maps or sets, so later changes the
     * caller makes to those collections show through the accessors.
     */
    public ShowDebugReportMessage(
        String targetPlayerName,
        String serverModelId, long serverContentHash, boolean serverHasCustomHitboxes, boolean serverTracksHitboxes,
        Map<String, Long> serverFieldHashes,
        String clientModelId, long clientContentHash, boolean clientHasCustomHitboxes,
        Map<HitboxPoseType, ModelHitbox> clientHitboxes,
        Set<String> activeLayerIds, Set<String> unresolvedLayerIds, Set<String> animatorControllerIds,
        String renderType, boolean isLayer, Map<String, Long> clientFieldHashes
    ) {
        this.targetPlayerName = targetPlayerName;
        this.serverModelId = serverModelId;
        this.serverContentHash = serverContentHash;
        this.serverHasCustomHitboxes = serverHasCustomHitboxes;
        this.serverTracksHitboxes = serverTracksHitboxes;
        this.serverFieldHashes = serverFieldHashes;
        this.clientModelId = clientModelId;
        this.clientContentHash = clientContentHash;
        this.clientHasCustomHitboxes = clientHasCustomHitboxes;
        this.clientHitboxes = clientHitboxes;
        this.activeLayerIds = activeLayerIds;
        this.unresolvedLayerIds = unresolvedLayerIds;
        this.animatorControllerIds = animatorControllerIds;
        this.renderType = renderType;
        this.isLayer = isLayer;
        this.clientFieldHashes = clientFieldHashes;
    }

    public String targetPlayerName()                   { return targetPlayerName; }
    public String serverModelId()                      { return serverModelId; }
    public long serverContentHash()                    { return serverContentHash; }
    public boolean serverHasCustomHitboxes()           { return serverHasCustomHitboxes; }
    public boolean serverTracksHitboxes()              { return serverTracksHitboxes; }
    public Map<String, Long> serverFieldHashes()       { return serverFieldHashes; }
    public String clientModelId()                      { return clientModelId; }
    public long clientContentHash()                    { return clientContentHash; }
    public boolean clientHasCustomHitboxes()           { return clientHasCustomHitboxes; }
    public Map<HitboxPoseType, ModelHitbox> clientHitboxes() { return clientHitboxes; }
    public Set<String> activeLayerIds()                { return activeLayerIds; }

    public Set<String> unresolvedLayerIds() {
        return unresolvedLayerIds;
    }

    public Set<String> animatorControllerIds()         { return animatorControllerIds; }
    public String renderType()                         { return renderType; }
    public boolean isLayer()                           { return isLayer; }
    public Map<String, Long> clientFieldHashes()       { return clientFieldHashes; }

    public void handleOnServer(ServerPlayer player) {}

    /**
     * Passes this message itself, so the client handler can reach every field through the
     * accessors.
     */
    public void handleOnClient() { new ClientShowDebugReportMessage(this).handleOnClient(); }

    @Override
    public ShowDebugReportMessage decode(ByteBuf buf) {
        var b = new FriendlyByteBuf(buf);
        String targetPlayerName = b.readUtf();
        String serverModelId = b.readUtf();
        long serverHash = b.readLong();
        boolean serverHasHitboxes = b.readBoolean();
        boolean serverTracksHitboxes = b.readBoolean();
        // Each DebugWireFormat reader must consume exactly what its matching writer produced in
        // encode, because every later field is read from where the previous one stopped.
        Map<String, Long> serverFieldHashes = DebugWireFormat.readFieldHashes(b);

        String clientModelId = b.readUtf();
        long clientHash = b.readLong();
        boolean clientHasHitboxes = b.readBoolean();
        // Hitboxes are keyed by pose type, and the layout of each entry is left entirely to
        // DebugWireFormat.
        Map<HitboxPoseType, ModelHitbox> clientHitboxes = DebugWireFormat.readHitboxes(b);
        // The three string sets are read in the order active, unresolved, animator controller,
        // matching the three writeStringSet calls in encode. Since all three share one format,
        // swapping two calls would exchange their contents without any error.
        Set<String> activeLayerIds = DebugWireFormat.readStringSet(b);
        Set<String> unresolvedLayerIds = DebugWireFormat.readStringSet(b);
        Set<String> animatorControllerIds = DebugWireFormat.readStringSet(b);
        String renderType = b.readUtf();
        boolean isLayer = b.readBoolean();
        Map<String, Long> clientFieldHashes = DebugWireFormat.readFieldHashes(b);

        // Arguments follow the constructor's parameter order, which is also the wire order.
        return new ShowDebugReportMessage(
            targetPlayerName,
            serverModelId, serverHash, serverHasHitboxes, serverTracksHitboxes, serverFieldHashes,
            clientModelId, clientHash, clientHasHitboxes, clientHitboxes,
            activeLayerIds, unresolvedLayerIds, animatorControllerIds, renderType, isLayer, clientFieldHashes
        );
    }

    @Override
    public void encode(ByteBuf buf, ShowDebugReportMessage v) {
        var b = new FriendlyByteBuf(buf);
        // The target player name leads the message, ahead of both blocks.
        b.writeUtf(v.targetPlayerName);
        b.writeUtf(v.serverModelId);
        b.writeLong(v.serverContentHash);
        b.writeBoolean(v.serverHasCustomHitboxes);
        b.writeBoolean(v.serverTracksHitboxes);
        DebugWireFormat.writeFieldHashes(b, v.serverFieldHashes);

        // The second block begins here and must directly follow serverFieldHashes, as decode
        // expects.
        b.writeUtf(v.clientModelId);
        b.writeLong(v.clientContentHash);
        b.writeBoolean(v.clientHasCustomHitboxes);
        DebugWireFormat.writeHitboxes(b, v.clientHitboxes);
        DebugWireFormat.writeStringSet(b, v.activeLayerIds);
        DebugWireFormat.writeStringSet(b, v.unresolvedLayerIds);
        DebugWireFormat.writeStringSet(b, v.animatorControllerIds);
        b.writeUtf(v.renderType);
        b.writeBoolean(v.isLayer);
        DebugWireFormat.writeFieldHashes(b, v.clientFieldHashes);
    }
}
