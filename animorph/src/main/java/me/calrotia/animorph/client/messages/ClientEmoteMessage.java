/*
 * Applies an emote state sent by the server to one player on the client, where a null emoteData
 * means stop. handleOnClient first registers any animation content, then looks the player up in
 * the local level and, if it is an IPlayerMorph, writes the new animation id and start tick either
 * to the listed layers only or to the main emote state. It ends by firing a play or stop event on
 * the client event bus. decode builds the instance in the server's write order.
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
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Message sent from server to client to sync emote animation state.
 */
public class ClientEmoteMessage extends AbstractMessage<ClientEmoteMessage> {
    private EmoteData emoteData;
    private UUID playerId;
    private double startTick;
    private Set<String> layerIds;
    private Map<String, String> layerAnimations;

    public ClientEmoteMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientEmoteMessage(UUID playerId, EmoteData emoteData,
                              Set<String> layerIds, double startTick,
                              Map<String, String> layerAnimations) {

        this.playerId = playerId;
        this.emoteData = emoteData;
        // Null layer ids and animations become empty collections so handleOnClient can iterate
        // them without null checks.
        this.layerIds = (layerIds == null) ? new HashSet<>() : layerIds;
        this.startTick = startTick;
        this.layerAnimations = (layerAnimations == null) ? Collections.emptyMap() : layerAnimations;
    }

    public void handleOnClient() {
        // Empty means stop: every state update below then receives a null animation id.
        boolean empty = this.emoteData == null;
        AnimorphCommon.LOGGER.debug("[emote] recv playerId={} empty={} emoteId={} hasContent={} layerIds={}",
                this.playerId, empty, empty ? "none" : this.emoteData.animationId(),
                !empty && this.emoteData.animationContent() != null, this.layerIds);

        // Content is registered before any state change so the animation id resolves when the
        // state is next used.
        if (!empty && this.emoteData.animationContent() != null) {
            AnimorphClient.getAnimationsManager().registerAnimation(this.emoteData.animationId(), this.emoteData.animationContent());
        }

        this.layerAnimations.forEach((emoteId, content) -> 
            AnimorphClient.getAnimationsManager().registerAnimation(emoteId, content));

        Player player = Minecraft.getInstance().player;
        // getPlayerByUUID yields null when that player is not loaded in the client level; the
        // state is then only logged as not applied.
        Player otherPlayer = player.level().getPlayerByUUID(this.playerId);

        if (!(otherPlayer instanceof IPlayerMorph)) {
            AnimorphCommon.LOGGER.debug("[emote] {} state NOT applied locally: entity not resolved as IPlayerMorph yet (otherPlayer={})",
                    this.playerId, otherPlayer == null ? "null" : "not-morphed");
        }

        if (otherPlayer instanceof IPlayerMorph playerMorph) {
            CustomMorphData data = playerMorph.animorph$getModel().getData();

            // With layer ids, only those layers are changed: each is flagged for reset and gets
            // the new id (or null) and start tick, the event fires, and the method returns,
            // leaving the main emote state untouched.
            if (!this.layerIds.isEmpty()) {
                for (String layerId : this.layerIds) {
                    data.getLayersEmoteState().getLayer(layerId).setResetEmote(true);

                    data.updateLayerEmoteState(SyncLayerEmoteData.of(layerId,
                            (empty) ? null : this.emoteData.animationId(),
                            this.startTick));
                }

                if (empty) {
                    ClientMorphAPI.getEventBus().fire(new ClientEmoteStopEvent(this.playerId, null, this.layerIds, ClientEmoteStopEvent.Reason.SERVER));
                } else {
                    ClientMorphAPI.getEventBus().fire(new ClientEmotePlayEvent(this.playerId, this.emoteData.animationId(), this.layerIds, this.startTick));
                }
                // Returning here keeps the event from firing a second time at the end of the
                // method.
                return;
            }

            data.getEmoteState().setResetEmote(true);

            data.updateEmoteState(SyncEmoteData.of((empty) ? null : this.emoteData.animationId(), this.startTick));

            // The emote property is cleared on stop so no stale property stays attached to the
            // state.
            data.getEmoteState().setAnimationProperty((empty) ? null : this.emoteData.emoteProperty());

            // With playOnLayers, each existing layer takes its own entry from layerEmotes, else
            // the "default" entry; layers with neither are skipped. Example: with entries wings to
            // flap and default to wave, layer wings plays flap and layer tail plays wave.
            if (!empty && this.emoteData.emoteProperty() != null && this.emoteData.emoteProperty().playOnLayers()) {
                Map<String,String> layerEmotes = this.emoteData.emoteProperty().layerEmotes();
                data.getLayersEmoteState().getLayers().forEach((layerId, layerState) -> {
                    String layerEmoteId = layerEmotes.getOrDefault(layerId, layerEmotes.get("default"));
                    if (layerEmoteId == null)
                        return;
                    layerState.setResetEmote(true);
                    data.updateLayerEmoteState(SyncLayerEmoteData.of(layerId, layerEmoteId, this.startTick));
                });
            }
        }

        // Reached whether or not the player was resolved, so listeners still learn of the play or
        // stop.
        if (empty) {
            ClientMorphAPI.getEventBus().fire(new ClientEmoteStopEvent(this.playerId, null, this.layerIds, ClientEmoteStopEvent.Reason.SERVER));
        } else {
            ClientMorphAPI.getEventBus().fire(new ClientEmotePlayEvent(this.playerId, this.emoteData.animationId(), this.layerIds, this.startTick));
        }
    }

    @Override
    public ClientEmoteMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.disableCompression();

        // Field order must match the server's: flag, start tick, player UUID, a varint count of
        // layer ids, EmoteData only when the flag is false, then a varint count of id and content
        // pairs.
        boolean empty = friendlyByteBuf.readBoolean();
        double tick = friendlyByteBuf.readDouble();
        UUID id = friendlyByteBuf.readUUID();

        int layerIdsSize = friendlyByteBuf.readVarInt();
        Set<String> ids = new HashSet<>();

        for (int i = 0; i < layerIdsSize; i++) {
            ids.add(friendlyByteBuf.readUtf());
        }

        EmoteData data = null;
        if (!empty) {
            data = friendlyByteBuf.readCustomObject(EmoteData.class);
        }

        int animsSize = friendlyByteBuf.readVarInt();
        Map<String, String> anims = new HashMap<>();

        for (int i = 0; i < animsSize; i++) {
            String emoteId = friendlyByteBuf.readUtf();
            String content = friendlyByteBuf.readUtf();

            // A repeated emote id overwrites the earlier entry, so its last content wins.
            anims.put(emoteId, content);
        }

        return new ClientEmoteMessage(id, data, ids, tick, anims);
    }

    @Override
    public void encode(ByteBuf buf, ClientEmoteMessage value) {
    }
}
