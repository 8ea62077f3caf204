/*
 * Snapshot of one player's morph state: current and default model ids, per-layer states and
 * text-bone placeholders, plus emote, first-person, hitbox, nametag, display-name and readiness
 * fields. Two encodings exist, the codec and serialize/deserialize. Both carry only the player id,
 * the two model ids, the layer states and the placeholders, so every other field is back at its
 * default after a round trip. The string "empty" marks an unset model or emote throughout.
 */
package me.calrotia.animorph.models;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Full player state snapshot used for serialization and sync.
 * Includes the active model, layer states, emote, text bones, hitboxes, and nametag.
 */
public class PlayerStateSync {
    /**
     * Missing model ids decode as "empty" and missing maps as an immutable Map.of(). Decoding goes
     * through the five-argument constructor, which copies both maps into HashMaps so the mutators
     * below can still change them.
     */
    public static final Codec<PlayerStateSync> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.xmap(UUID::fromString, UUID::toString).fieldOf("player_id").forGetter(PlayerStateSync::getPlayerId),
            Codec.STRING.optionalFieldOf("model_id", "empty").forGetter(PlayerStateSync::getModelId),
            Codec.unboundedMap(Codec.STRING, LayerState.CODEC).optionalFieldOf("layer_states", Map.of()).forGetter(PlayerStateSync::getLayerStates),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("text_placeholders", Map.of()).forGetter(PlayerStateSync::getTextBonesPlaceholders),
            Codec.STRING.optionalFieldOf("default_model_id", "empty").forGetter(PlayerStateSync::getDefaultModelId)
    ).apply(instance, PlayerStateSync::new));

    private final UUID playerId;
    @NotNull
    private String modelId = "empty";
    @NotNull
    private String defaultModelId = "empty";
    @NotNull
    private String emoteId = "empty";
    /**
     * -1 means no sync tick has been set.
     */
    private double syncEmoteTick = -1;
    private Map<String, LayerState> layerStates = new HashMap<>();
    private Map<String, String> textBonesPlaceholders = new HashMap<>();
    @Nullable
    private FirstPersonProperty firstPersonPropertyOverride;
    @Nullable
    private Hitboxes hitboxes = null;
    /**
     * Starts false, changes only through its setter, and neither encoding carries it.
     */
    private boolean readyToReceiveMessages = false;

    public PlayerStateSync(
            UUID playerId,
            @NotNull String modelId,
            Map<String, LayerState> layerStates,
            Map<String, String> textBonesPlaceholders
    ) {
        // Passes "empty" as defaultModelId, meaning no default model.
        this(playerId, modelId, layerStates, textBonesPlaceholders, "empty");
    }

    public PlayerStateSync(
            UUID playerId,
            @NotNull String modelId,
            Map<String, LayerState> layerStates,
            Map<String, String> textBonesPlaceholders,
            @NotNull String defaultModelId
    ) {
        this.playerId = playerId;
        this.modelId = modelId;
        // Both maps are copied, so this state never writes into the caller's maps, including the
        // immutable ones the codec supplies. Later changes to those maps do not reach this state.
        this.layerStates = new HashMap<>(layerStates);
        this.textBonesPlaceholders = new HashMap<>(textBonesPlaceholders);
        this.defaultModelId = defaultModelId;
    }

    /**
     * Every other field keeps its declared default: models and emote "empty", empty maps and a
     * tick of -1.
     */
    public PlayerStateSync(UUID playerId) {
        this.playerId = playerId;
    }

    public void setModelId(@NotNull String modelId) {
        this.modelId = modelId;
    }

    public void clearModelId() {
        this.modelId = "empty";
    }

    @NotNull
    public String getModelId() {
        return this.modelId;
    }

    public void setDefaultModelId(@NotNull String defaultModelId) {
        this.defaultModelId = defaultModelId;
    }

    @NotNull
    public String getDefaultModelId() {
        return this.defaultModelId;
    }

    /**
     * Returns the {@code defaultModelId}, or {@code "empty"} if none is set.
     */
    @NotNull
    public String resolveModelOrDefault() {
        return defaultModelId.equals("empty") ? "empty" : defaultModelId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public void setEmoteId(@NotNull String emoteId) {
        this.emoteId = emoteId;
    }

    public void clearEmoteId() {
        this.emoteId = "empty";
    }

    @NotNull
    public String getEmoteId() {
        return emoteId;
    }

    public Map<String, LayerState> getLayerStates() {
        // Returns the live map, not a copy, so edits through it change this state directly.
        return layerStates;
    }

    public void defaultLayerState(String layerId, boolean defaultEnabled) {
        // Only fills a missing entry; an existing layer keeps its flag, colour and emote.
        if (!layerStates.containsKey(layerId)) {
            layerStates.put(layerId, new LayerState(layerId, defaultEnabled));
        }
    }

    public void modifyLayerState(String layerId, boolean state) {
        // An unknown layer is created disabled and then given the requested flag. A known layer
        // keeps its emote and colour and only its flag changes; putting the same object back
        // leaves the map unchanged.
        LayerState layerState = layerStates.containsKey(layerId) ? layerStates.get(layerId) : new LayerState(layerId, false);
        layerState.setState(state);
        layerStates.put(layerId, layerState);
    }

    public LayerState getLayerState(String layerId) {
        // Returns null for a layer that was never added or has been removed.
        return layerStates.get(layerId);
    }

    public void removeLayerState(String layerId) {
        layerStates.remove(layerId);
    }

    public void setReadyToReceiveMessages(boolean readyToReceiveMessages) {
        this.readyToReceiveMessages = readyToReceiveMessages;
    }

    public boolean isReadyToReceiveMessages() {
        return readyToReceiveMessages;
    }

    public void setSyncEmoteTick(double syncEmoteTick) {
        this.syncEmoteTick = syncEmoteTick;
    }

    public double getSyncEmoteTick() {
        return syncEmoteTick;
    }

    public Map<String, String> getTextBonesPlaceholders() {
        // The live map, so setTextBonesPlaceholder and edits through this getter both change it;
        // writing an existing placeholder overwrites its value.
        return textBonesPlaceholders;
    }

    public void setTextBonesPlaceholder(String placeholder, String value) {
        textBonesPlaceholders.put(placeholder, value);
    }

    @Nullable
    public FirstPersonProperty getFirstPersonPropertyOverride() {
        return firstPersonPropertyOverride;
    }

    public void setFirstPersonPropertyOverride(@Nullable FirstPersonProperty firstPersonPropertyOverride) {
        this.firstPersonPropertyOverride = firstPersonPropertyOverride;
    }

    @Nullable
    public Hitboxes getHitboxes() {
        return hitboxes;
    }

    public void setHitboxes(@Nullable Hitboxes hitboxes) {
        this.hitboxes = hitboxes;
    }

    @Nullable
    private Boolean hideNametag = null;

    @Nullable
    public Boolean getHideNametag() {
        return hideNametag;
    }

    public void setHideNametag(@Nullable Boolean hideNametag) {
        this.hideNametag = hideNametag;
    }

    @Nullable
    private String modelDisplayName = null;

    @Nullable
    public String getModelDisplayName() {
        return modelDisplayName;
    }

    public void setModelDisplayName(@Nullable String modelDisplayName) {
        this.modelDisplayName = modelDisplayName;
    }

    /**
     * The fields the codec persists, as bytes.
     */
    public byte[] serialize() {
        // The byte order must match deserialize exactly: UUID, model id, default model id, then
        // the layer count with each layer's id, flag, colour-present flag and optional int, then
        // the placeholder count with its key/value pairs.
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        buf.writeUUID(playerId);
        buf.writeUtf(modelId);
        buf.writeUtf(defaultModelId);
        buf.writeVarInt(layerStates.size());
        layerStates.forEach((layerId, layerState) -> {
            buf.writeUtf(layerId);
            buf.writeBoolean(layerState.isState());
            // The presence flag tells the reader whether an int follows. Without it, a colour
            // could not be told apart from the next layer's id.
            buf.writeBoolean(layerState.getColorOverride() != null);
            if (layerState.getColorOverride() != null) buf.writeInt(layerState.getColorOverride());
        });
        buf.writeVarInt(textBonesPlaceholders.size());
        textBonesPlaceholders.forEach((placeholder, value) -> {
            buf.writeUtf(placeholder);
            buf.writeUtf(value);
        });
        // Copies out only the written bytes, so the array is exactly as long as the data rather
        // than the buffer's capacity.
        byte[] data = new byte[bytes.readableBytes()];
        bytes.readBytes(data);
        return data;
    }

    public static PlayerStateSync deserialize(byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        UUID playerId = buf.readUUID();
        String modelId = buf.readUtf();
        String defaultModelId = buf.readUtf();
        Map<String, LayerState> layerStates = new HashMap<>();
        int layers = buf.readVarInt();
        for (int i = 0; i < layers; i++) {
            // Java evaluates arguments left to right, so the id is read before the flag, matching
            // the write order.
            LayerState layerState = new LayerState(buf.readUtf(), buf.readBoolean());
            if (buf.readBoolean()) layerState.setColorOverride(buf.readInt());
            // The key is the id read from the stream, which serialize took from the original map
            // key.
            layerStates.put(layerState.getLayerId(), layerState);
        }
        Map<String, String> textBonesPlaceholders = new HashMap<>();
        int placeholders = buf.readVarInt();
        for (int i = 0; i < placeholders; i++) {
            textBonesPlaceholders.put(buf.readUtf(), buf.readUtf());
        }
        // The constructor copies both maps again. Emote, tick, hitboxes, nametag, display name,
        // first-person override and readiness all start at their defaults.
        return new PlayerStateSync(playerId, modelId, layerStates, textBonesPlaceholders, defaultModelId);
    }
}
