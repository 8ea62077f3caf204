/*
 * Bundles the player, pose stack, baked model, buffer source, partial tick and packed light and
 * overlay values from a morph render call, and adds a mutable cancelled flag. All render inputs
 * are final and set once in the constructor; the flag is the only state a listener can change.
 */
package me.calrotia.animorph.client.api.event;

import com.mojang.blaze3d.vertex.PoseStack;

import me.calrotia.animorph.api.event.AnimorphEvent;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Client-side event fired before a custom morph model is rendered.
 */
public class PlayerMorphPreRenderEvent extends AnimorphEvent<AbstractClientPlayer> {

    private final PoseStack poseStack;
    private final BakedGeoModel model;
    private final MultiBufferSource bufferSource;
    /**
     * Fraction of the current game tick elapsed at render time, passed through unchanged for
     * interpolation.
     */
    private final float partialTick;
    private final int packedLight;
    private final int packedOverlay;
    /**
     * Starts false on every new event; setCancelled can switch it either way, so a later listener
     * can undo an earlier cancel.
     */
    private boolean cancelled = false;

    public PlayerMorphPreRenderEvent(AbstractClientPlayer player, PoseStack poseStack, BakedGeoModel model,
                                     MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
        super(player);
        this.poseStack = poseStack;
        this.model = model;
        this.bufferSource = bufferSource;
        this.partialTick = partialTick;
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
    }

    /**
     * Narrows the return type to AbstractClientPlayer, which matches the type argument, so callers
     * need no cast.
     */
    @Override
    public AbstractClientPlayer getPlayer() {
        return super.getPlayer();
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public BakedGeoModel getModel() {
        return model;
    }

    public MultiBufferSource getBufferSource() {
        return bufferSource;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public int getPackedLight() {
        return packedLight;
    }

    public int getPackedOverlay() {
        return packedOverlay;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
