package me.calrotia.animorph.client.api.event;

import me.calrotia.animorph.api.event.AnimorphEvent;

import net.minecraft.client.player.AbstractClientPlayer;

import software.bernie.geckolib.util.Color;

/**
 * Client-side event fired when the colour a morphed player is drawn with is resolved. Listeners
 * may replace the colour: the renderer uses whatever colour the event holds once every listener
 * has run.
 */
public class PlayerMorphRenderColorEvent extends AnimorphEvent<AbstractClientPlayer> {

    private Color color;
    private final float partialTick;
    private final int packedLight;

    public PlayerMorphRenderColorEvent(AbstractClientPlayer player, Color color, float partialTick, int packedLight) {
        super(player);
        this.color = color;
        this.partialTick = partialTick;
        this.packedLight = packedLight;
    }

    @Override
    public AbstractClientPlayer getPlayer() {
        return super.getPlayer();
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public int getPackedLight() {
        return packedLight;
    }
}
