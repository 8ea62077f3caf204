/*
 * Base GeckoLib animatable for player-driven models. Its default methods read the player from
 * animorph$getPlayer() to derive per-side swing progress and a limb speed capped at 1.0.
 * IPlayerArm and IPlayerMorph extend it.
 */
package me.calrotia.animorph.client.interfaces;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_640;
import net.minecraft.class_742;

import software.bernie.geckolib.animatable.GeoAnimatable;

public interface IPlayerData extends GeoAnimatable {
    IPlayerModel animorph$getModel();

    class_742 animorph$getPlayer();
    class_640 animorph$getPlayerListEntry();

    default float getSwingProgress(float partialTick, class_1306 humanoidArm) {
        class_742 player = this.animorph$getPlayer();
        class_1306 arm = player.method_6068();
        class_1306 hand = player.field_6266 == class_1268.field_5808 ? arm : arm.method_5928();
        return humanoidArm == hand ? player.method_6055(partialTick) : 0;
    }

    default float getLimbSpeed(float speed) {
        class_742 player = this.animorph$getPlayer();
        if (player.method_5765() && player.method_5805()) {
            return 0.0f;
        }
        float playerSpeed = player.field_42108.method_48570(speed);
        // Values above 1.0 are cut, so 2.5 returns 1.0, while smaller values pass through
        // unchanged.
        return Math.min(playerSpeed, 1.0f);
    }
}
