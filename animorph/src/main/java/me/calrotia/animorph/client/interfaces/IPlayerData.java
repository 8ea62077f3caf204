/*
 * Base contract tying a GeckoLib animatable to a client player, its model, its player-list entry
 * and an extra animatable cache. The default swing and limb-speed calculations read only the
 * player: the attack progress goes to the swinging side, and walk speed is capped at 1.
 */
package me.calrotia.animorph.client.interfaces;

import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import software.bernie.geckolib.animatable.GeoAnimatable;

public interface IPlayerData extends GeoAnimatable {

    IPlayerModel animorph$getModel();

    AbstractClientPlayer animorph$getPlayer();

    PlayerInfo animorph$getPlayerListEntry();

    default float getSwingProgress(float partialTick, HumanoidArm humanoidArm) {
        AbstractClientPlayer player = this.animorph$getPlayer();
        HumanoidArm arm = player.getMainArm();
        HumanoidArm hand = player.swingingArm == InteractionHand.MAIN_HAND ? arm : arm.getOpposite();
        return humanoidArm == hand ? player.getAttackAnim(partialTick) : 0.0F;
    }

    IAnimatableInstanceCache animorph$getExtraAnimatable();

    default float getLimbSpeed(float speed) {
        AbstractClientPlayer player = this.animorph$getPlayer();

        // Tweaks for the rider rendering
        if (player.isPassenger() && player.isAlive()) return 0F;

        float playerSpeed = player.walkAnimation.speed(speed);
        return Math.min(playerSpeed, 1f);
    }
}
