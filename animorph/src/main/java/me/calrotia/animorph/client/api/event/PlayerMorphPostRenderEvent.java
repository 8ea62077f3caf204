/*
 * Holds the render inputs for one morphed client player in final fields set once by the
 * constructor and exposed through plain getters.
 */
package me.calrotia.animorph.client.api.event;

import me.calrotia.animorph.api.event.AnimorphEvent;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.player.AbstractClientPlayer;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Carries the render state for one morphed player: pose stack, baked model, buffers, partial tick,
 * light and overlay. Unlike PlayerMorphPreRenderEvent it has no cancel flag, so listeners can only
 * read it.
 */
public class PlayerMorphPostRenderEvent extends AnimorphEvent<AbstractClientPlayer> {
    /**
     * The same PoseStack object passed in, not a copy, so transforms a listener pushes stay on it
     * unless popped.
     */
    private final PoseStack poseStack;
    private final BakedGeoModel model;
    private final MultiBufferSource bufferSource;
    /**
     * Fraction of the current tick already elapsed, normally 0 to 1, used to interpolate positions
     * between ticks.
     */
    private final float partialTick;
    /**
     * Block and sky light packed into one int in Minecraft's format, passed through unchanged.
     */
    private final int packedLight;
    private final int packedOverlay;

    public PlayerMorphPostRenderEvent(AbstractClientPlayer player, PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
        super(player);
        this.poseStack = poseStack;
        this.model = model;
        this.bufferSource = bufferSource;
        this.partialTick = partialTick;
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
    }

    /**
     * Only delegates, since the generic parameter already types the player as
     * AbstractClientPlayer.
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

}
