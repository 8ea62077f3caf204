/*
 * Applies a server emote packet to a player's morph data on the client, either starting an emote
 * or, when no emote data arrived, stopping one. decode reads the wire fields, and handler first
 * registers any shipped animation content with the animations manager. It then finds the player by
 * UUID and, if that player is an IPlayerMorph, updates either the listed layers or the main emote
 * state. Every path through handler ends by firing exactly one play or stop event on the client
 * event bus.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientEmotePlayEvent;
import me.calrotia.animorph.client.api.event.ClientEmoteStopEvent;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;

public class EmoteMessage extends AbstractMessage<EmoteMessage> {

    /**
     * Null means the message is a stop; handler treats that as the empty case.
     */
    private EmoteData emoteData;
    private UUID playerId;
    /**
     * Set to -1 by the stop constructor.
     */
    private double startTick;
    /**
     * When non-empty, only these layers are updated and the main emote state is left untouched.
     */
    private Set<String> layerIds;
    /**
     * Maps an animation id to its content; the full constructor turns a null map into an empty
     * one.
     */
    private Map<String, String> layerAnimations;

    public EmoteMessage(MessageType messageType) {
        super(messageType);
    }

    public EmoteMessage(UUID playerId, EmoteData emoteData, Set<String> layerIds, double startTick) {
        this(playerId, emoteData, layerIds, startTick, Collections.emptyMap());
    }

    public EmoteMessage(UUID playerId, EmoteData emoteData, Set<String> layerIds, double startTick, Map<String, String> layerAnimations) {
        this.playerId = playerId;
        this.emoteData = emoteData;
        this.layerIds = layerIds;
        this.startTick = startTick;
        this.layerAnimations = layerAnimations == null ? Collections.emptyMap() : layerAnimations;
    }

    public EmoteMessage(UUID playerId, Set<String> layerIds) {
        this(playerId, null, layerIds, -1, Collections.emptyMap());
    }

    public void handler(ClientPlayNetworking.Context context) {
        boolean empty = this.emoteData == null;
        // Content is registered before the state updates that refer to it by animation id; null
        // content skips registration.
        if (!empty && this.emoteData.animationContent() != null) {
            AnimorphClient.getAnimationsManager().registerAnimation(this.emoteData.animationId(), this.emoteData.animationContent());
        }

        this.layerAnimations.forEach((emoteId, content) -> {
            AnimorphClient.getAnimationsManager().registerAnimation(emoteId, content);
        });

        class_1657 player = context.player();
        // Looks up the target in the receiving player's world by UUID; if it is missing or not an
        // IPlayerMorph, no state changes, but the event at the end still fires.
        class_1657 otherPlayer = player.method_37908().method_18470(this.playerId);
        if (otherPlayer instanceof IPlayerMorph playerMorph) {
            CustomMorphData data = playerMorph.animorph$getModel().getData();

            // Each listed layer is flagged for reset and then gets its own state, with a null
            // animation id on stop.
            if (!this.layerIds.isEmpty()) {
                for (String layerId : layerIds) {
                    data.getLayersEmoteState()
                            .getLayer(layerId)
                            .setResetEmote(true);
                    data.updateLayerEmoteState(SyncLayerEmoteData.of(layerId, empty ? null : this.emoteData.animationId(), this.startTick));
                }

                if (empty) {
                    ClientMorphAPI.getEventBus()
                            .fire(new ClientEmoteStopEvent(this.playerId, null, this.layerIds, ClientEmoteStopEvent.Reason.SERVER));
                } else {
                    ClientMorphAPI.getEventBus()
                            .fire(new ClientEmotePlayEvent(this.playerId, this.emoteData.animationId(), this.layerIds, this.startTick));
                }
                // Returns right after firing so the event fires only once on this path.
                return;
            }

            // The main emote is flagged for reset before the new id and start tick are applied; on
            // stop, both the id and the animation property become null.
            data.getEmoteState()
                    .setResetEmote(true);
            data.updateEmoteState(SyncEmoteData.of(empty ? null : this.emoteData.animationId(), startTick));
            data.getEmoteState().setAnimationProperty(empty ? null : this.emoteData.emoteProperty());
            // When the property asks to play on layers, each of the player's layers takes its id
            // from layerEmotes, falling back to the "default" entry, and a layer with neither is
            // skipped. Example: {wings: flap, default: idle} gives wings flap and every other
            // layer idle.
            if (!empty && this.emoteData.emoteProperty() != null && this.emoteData.emoteProperty().playOnLayers()) {
                Map<String, String> layerEmotes = this.emoteData.emoteProperty().layerEmotes();
                data.getLayersEmoteState().getLayers().forEach((layerId, layerState) -> {
                    String layerEmoteId = layerEmotes.getOrDefault(layerId, layerEmotes.get("default"));
                    if (layerEmoteId == null) return;

                    layerState.setResetEmote(true);
                    data.updateLayerEmoteState(SyncLayerEmoteData.of(layerId, layerEmoteId, this.startTick));
                });
            }
        }

        if (empty) {
            ClientMorphAPI.getEventBus()
                    .fire(new ClientEmoteStopEvent(this.playerId, null, this.layerIds, ClientEmoteStopEvent.Reason.SERVER));
        } else {
            ClientMorphAPI.getEventBus()
                    .fire(new ClientEmotePlayEvent(this.playerId, this.emoteData.animationId(), this.layerIds, this.startTick));
        }
    }

    @Override
    public EmoteMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();
        // Wire order: flag, start tick, UUID, layer count and ids, emote data only when the flag
        // is false, then the count and key/value pairs of the animation map.
        boolean empty = friendlyByteBuf.readBoolean();
        double startTick = friendlyByteBuf.readDouble();
        UUID playerId = friendlyByteBuf.readUUID();
        int layerIdsSize = friendlyByteBuf.readVarInt();
        Set<String> layerIds = new HashSet<>();
        for (int i = 0; i < layerIdsSize; i++) {
            layerIds.add(friendlyByteBuf.readUtf());
        }
        EmoteData emoteData = null;
        if (!empty) {
            emoteData = friendlyByteBuf.readCustomObject(EmoteData.class);
        }
        int layerAnimationsSize = friendlyByteBuf.readVarInt();
        Map<String, String> layerAnimations = new HashMap<>();
        for (int i = 0; i < layerAnimationsSize; i++) {
            layerAnimations.put(friendlyByteBuf.readUtf(), friendlyByteBuf.readUtf());
        }

        // On stop, the decoded start tick and layer animations are dropped and replaced with -1
        // and an empty map.
        if (empty) return new EmoteMessage(playerId, layerIds);

        return new EmoteMessage(playerId, emoteData, layerIds, startTick, layerAnimations);
    }

    @Override
    public void encode(ByteBuf buf, EmoteMessage value) {

    }
}
