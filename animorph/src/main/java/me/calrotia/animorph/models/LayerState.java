/*
 * Holds one animation layer's on/off flag, its current emote with a sync tick, and an optional
 * colour override. It also defines a codec that carries only the layer id, the flag and the
 * colour, so the emote fields return to their defaults after decoding.
 */
package me.calrotia.animorph.models;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import me.calrotia.animorph.interfaces.IEmoteState;

/**
 * State of a single animation layer for {@link PlayerStateSync}.
 * Tracks enabled/disabled state, current emote, sync timing and an optional color override.
 */
public class LayerState implements IEmoteState {
    private String layerId;
    private boolean state;
    /**
     * "empty" marks that no emote is set; clearEmoteId restores it.
     */
    private String emoteId = "empty";
    /**
     * Stays -1 until a sync tick is set.
     */
    private double syncEmoteTick = -1;
    /**
     * A null value means no override. The codec and PlayerStateSync's byte format both keep that
     * null distinct from any int.
     */
    private Integer colorOverride = null;

    public LayerState(String layerId, boolean state) {
        this.layerId = layerId;
        this.state = state;
    }

    /**
     * Optional.ofNullable drops the color_override key when the value is null, and a missing key
     * decodes back to null because the setter is never called.
     */
    public static final Codec<LayerState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("layer_id").forGetter(LayerState::getLayerId),
            Codec.BOOL.fieldOf("state").forGetter(LayerState::isState),
            Codec.INT.optionalFieldOf("color_override").forGetter(ls -> Optional.ofNullable(ls.getColorOverride()))
    ).apply(instance, (layerId, state, colorOverride) -> {
        LayerState ls = new LayerState(layerId, state);
        colorOverride.ifPresent((Consumer<Integer>) ls::setColorOverride);
        return ls;
    }));

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public String getEmoteId() {
        return emoteId;
    }

    @Override
    public void setEmoteId(String emoteId) {
        this.emoteId = emoteId;
    }

    @Override
    public void clearEmoteId() {
        this.emoteId = "empty";
    }

    @Override
    public void setSyncEmoteTick(double syncEmoteTick) {
        this.syncEmoteTick = syncEmoteTick;
    }

    @Override
    public double getSyncEmoteTick() {
        return syncEmoteTick;
    }

    public Integer getColorOverride() {
        return colorOverride;
    }

    public void setColorOverride(Integer colorOverride) {
        this.colorOverride = colorOverride;
    }
}
