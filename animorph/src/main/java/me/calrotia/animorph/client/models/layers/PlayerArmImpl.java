/*
 * Animatable that stands for the local client player's first-person arm. It owns an ArmModel and a
 * GeckoLib instance cache, and it reaches the player's morph model and player-list entry through
 * the IPlayerMorph view of the client player.
 */
package me.calrotia.animorph.client.models.layers;

import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;
import me.calrotia.animorph.client.models.ArmModel;
import me.calrotia.animorph.client.models.PlayerMorphModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.util.RenderUtil;

public class PlayerArmImpl implements IPlayerArm {
    private final ArmModel model;
    private final Minecraft client;

    private AnimatableInstanceCache cache;

    public PlayerArmImpl() {
        this.cache = new SingletonAnimatableInstanceCache(this);
        this.model = new ArmModel();
        this.client = Minecraft.getInstance();
    }

    /**
     * A fresh singleton cache replaces the old one, discarding any stored animation state for the
     * arm.
     */
    public void resetCache() {
        this.cache = new SingletonAnimatableInstanceCache(this);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * The same cache object, viewed through the IAnimatableInstanceCache interface.
     */
    @Override
    public IAnimatableInstanceCache animorph$getExtraAnimatable() {
        return (IAnimatableInstanceCache) this.cache;
    }

    public double getTick(Object object) {
        return RenderUtil.getCurrentTick();
    }

    @Override
    public PlayerMorphModel animorph$getModel() {
        // Null when no client player exists, such as before a world is joined.
        return this.animorph$getPlayer() == null ? null : ((IPlayerMorph) this.animorph$getPlayer()).animorph$getModel();
    }

    public ArmModel getModel() {
        return this.model;
    }

    @Override
    public AbstractClientPlayer animorph$getPlayer() {
        // Always the client's own player, so this arm never represents another entity.
        return this.client.player;
    }

    @Override
    public PlayerInfo animorph$getPlayerListEntry() {
        return this.animorph$getPlayer() == null ? null : ((IPlayerMorph) this.animorph$getPlayer()).animorph$getPlayerListEntry();
    }
}
