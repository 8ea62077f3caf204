package me.calrotia.animorph.client.api.event;

import com.mojang.blaze3d.vertex.PoseStack;

import me.calrotia.animorph.api.event.AnimorphEvent;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

/**
 * Client-side event fired just before a morphed player's nametag is drawn. Listeners may draw
 * next to it with the pose stack and buffers, or replace the label: the renderer draws whatever
 * label the event holds once every listener has run.
 */
public class PlayerMorphNametagRenderEvent extends AnimorphEvent<AbstractClientPlayer> {

    private final PoseStack poseStack;
    private final MultiBufferSource bufferSource;
    private final int packedLight;
    private final float partialTick;
    private Component label;

    public PlayerMorphNametagRenderEvent(AbstractClientPlayer player, PoseStack poseStack, MultiBufferSource bufferSource,
                                         int packedLight, float partialTick, Component label) {
        super(player);
        this.poseStack = poseStack;
        this.bufferSource = bufferSource;
        this.packedLight = packedLight;
        this.partialTick = partialTick;
        this.label = label;
    }

    @Override
    public AbstractClientPlayer getPlayer() {
        return super.getPlayer();
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getBufferSource() {
        return bufferSource;
    }

    public int getPackedLight() {
        return packedLight;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public Component getLabel() {
        return label;
    }

    public void setLabel(Component label) {
        this.label = label;
    }
}
