/*
 * Sends an emote for a player to clients, where handleOnClient hands every field to
 * ClientEmoteMessage. The wire layout is the emoteData-is-null flag, startTick, the player UUID,
 * the layer-id count and ids, the EmoteData only when the flag is false, then the layer-animation
 * count and id/content pairs. decode reads in exactly this order, so any change to encode must be
 * mirrored there, and both sides disable compression.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.client.messages.ClientEmoteMessage;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

/**
 * Emote trigger. {@code layerIds} and {@code layerAnimations} are written as an explicit
 * size prefix followed by their entries.
 */
public class EmoteMessage extends AbstractMessage<EmoteMessage> {

    private EmoteData emoteData;
    private UUID playerId;
    private double startTick;

    /**
     * Never null after construction, because a null argument becomes an empty HashSet, so encode
     * can always take its size.
     */
    private Set<String> layerIds;

    /**
     * Additional animation contents sent alongside the main emote, keyed by id.
     * Empty when there are none.
     */
    private Map<String, String> layerAnimations;

    public EmoteMessage(MessageType type) {
        super(type);
    }

    public EmoteMessage(UUID id, EmoteData emoteData, Set<String> layerIds) {
        // Defaults startTick to -1 and layerAnimations to an empty map.
        this(id, emoteData, layerIds, -1d, Collections.emptyMap());
    }

    public EmoteMessage(UUID id, EmoteData emoteData, Set<String> layerIds, double startTick) {
        this(id, emoteData, layerIds, startTick, Collections.emptyMap());
    }

    /**
     * Null layerIds and layerAnimations are replaced with empty collections, while id and
     * emoteData are stored as given, so emoteData may be null.
     */
    public EmoteMessage(UUID id, EmoteData emoteData, Set<String> layerIds, double startTick, Map<String, String> layerAnimations) {
        this.playerId = id;
        this.emoteData = emoteData;
        this.layerIds = layerIds == null ? new HashSet<>() : layerIds;
        this.startTick = startTick;
        // Collections.emptyMap is immutable, so the default map cannot have entries added to it
        // later.
        this.layerAnimations = layerAnimations == null ? Collections.emptyMap() : layerAnimations;
    }

    public void handleOnServer(ServerPlayer sender) {

    }

    public void handleOnClient() {
        new ClientEmoteMessage(playerId, emoteData, layerIds, startTick, layerAnimations).handleOnClient();
    }

    @Override
    public EmoteMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();

        // The flag is true when emoteData is absent; its negation below decides whether an
        // EmoteData follows the layer ids.
        boolean emoteDataIsNull = friendlyByteBuf.readBoolean();
        double startTick = friendlyByteBuf.readDouble();
        UUID playerUUID = friendlyByteBuf.readUUID();

        // Example: layerIds {a, b} arrive as varint 2 followed by two UTF strings, read back into
        // a new HashSet.
        int layerIdsSize = friendlyByteBuf.readVarInt();
        Set<String> layerIds = new HashSet<>();
        for (int i = 0; i < layerIdsSize; i++) {
            layerIds.add(friendlyByteBuf.readUtf());
        }

        EmoteData emoteData = null;
        if (!emoteDataIsNull) {
            emoteData = friendlyByteBuf.readCustomObject(EmoteData.class);
        }

        // Each entry is two UTF strings, key first, because put evaluates its arguments left to
        // right; a repeated key would keep its last value.
        int animsSize = friendlyByteBuf.readVarInt();
        Map<String, String> layerAnimations = new HashMap<>();
        for (int i = 0; i < animsSize; i++) {
            layerAnimations.put(friendlyByteBuf.readUtf(), friendlyByteBuf.readUtf());
        }

        return new EmoteMessage(playerUUID, emoteData, layerIds, startTick, layerAnimations);

    }

    @Override
    public void encode(ByteBuf buf, EmoteMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();

        // Writing true for null lets the reader skip the custom object entirely.
        friendlyByteBuf.writeBoolean(value.emoteData == null);
        friendlyByteBuf.writeDouble(value.startTick);
        friendlyByteBuf.writeUUID(value.playerId);
        friendlyByteBuf.writeVarInt(value.layerIds.size());
        value.layerIds.forEach(friendlyByteBuf::writeUtf);

        // This condition must match the flag written above, or decode would read EmoteData bytes
        // as the layer-animation count.
        if (value.emoteData != null) {
            friendlyByteBuf.writeCustomObject(value.emoteData);
        }

        friendlyByteBuf.writeVarInt(value.layerAnimations.size());
        value.layerAnimations.forEach((layerId, animationContent) -> {
            friendlyByteBuf.writeUtf(layerId);
            friendlyByteBuf.writeUtf(animationContent);
        });
    }

}
