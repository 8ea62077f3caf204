package me.calrotia.animorph.client.api.event;

import me.calrotia.animorph.api.event.AnimorphEvent;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Carries the render state for one morphed player: pose stack, baked model, buffers, partial tick,
 * light and overlay. Unlike PlayerMorphPreRenderEvent it has no cancel flag, so listeners can only
 * read it.
 */
public class PlayerMorphPostRenderEvent extends AnimorphEvent<class_742> {
    private final class_4587 poseStack;
    private final BakedGeoModel model;
    private final class_4597 bufferSource;
    private final float partialTick;
    private final int packedLight;
    private final int packedOverlay;

    public PlayerMorphPostRenderEvent(class_742 player, class_4587 poseStack, BakedGeoModel model, class_4597 bufferSource, float partialTick, int packedLight, int packedOverlay) {
        super(player);
        this.poseStack = poseStack;
        this.model = model;
        this.bufferSource = bufferSource;
        this.partialTick = partialTick;
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
    }

    @Override
    public class_742 getPlayer() {
        return super.getPlayer();
    }

    public class_4587 getPoseStack() {
        return poseStack;
    }

    public BakedGeoModel getModel() {
        return model;
    }

    public class_4597 getBufferSource() {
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
