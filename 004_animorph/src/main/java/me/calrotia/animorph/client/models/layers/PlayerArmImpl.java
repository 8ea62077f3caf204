/*
 * Backs the first-person arm as a GeckoLib animatable with its own ArmModel and instance cache.
 * The player is read from the client's field_1724 on every call. The morph model and player list
 * entry are forwarded from that player, cast to IPlayerMorph, and both are null when there is no
 * player.
 */
package me.calrotia.animorph.client.models.layers;

import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.ArmModel;
import me.calrotia.animorph.client.models.PlayerMorphModel;

import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

public class PlayerArmImpl implements IPlayerArm {
    private final ArmModel model;
    private final class_310 client;
    /**
     * Not final, so resetCache can swap in a fresh cache and drop the stored animation state.
     */
    private AnimatableInstanceCache cache;

    public PlayerArmImpl() {
        this.cache = GeckoLibUtil.createInstanceCache(this);
        this.model = new ArmModel();
        this.client = class_310.method_1551();
    }

    public void resetCache() {
        this.cache = GeckoLibUtil.createInstanceCache(this);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Builds a new instanced cache on each call without storing it.
     */
    public AnimatableInstanceCache animatableCacheOverride() {
        return new InstancedAnimatableInstanceCache(this);
    }

    @Override
    public double getTick(Object o) {
        // The argument is ignored, and the render tick is used instead.
        return RenderUtil.getCurrentTick();
    }

    @Override
    public PlayerMorphModel animorph$getModel() {
        // The null check guards the cast. A player that does not implement IPlayerMorph throws
        // ClassCastException.
        return this.animorph$getPlayer() == null ? null : ((IPlayerMorph) this.animorph$getPlayer()).animorph$getModel();
    }

    public ArmModel getModel() {
        return model;
    }

    @Override
    public class_742 animorph$getPlayer() {
        // The field is read on each call, so the result follows changes in the client.
        return client.field_1724;
    }

    @Override
    public class_640 animorph$getPlayerListEntry() {
        return this.animorph$getPlayer() == null ? null : ((IPlayerMorph) this.animorph$getPlayer()).animorph$getPlayerListEntry();
    }
}
