/*
 * Adjusts the bounding box that Entity.makeBoundingBox returns, but only for server players whose
 * state has custom hitboxes. The lookup matches the dimension override in PlayerEntityMixin: the
 * player state, then Hitboxes, then the hitbox for the player's current pose. Here the box is
 * moved by that hitbox's offset instead of being resized.
 */
package me.calrotia.animorph.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.client.utils.BoxUtils;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.models.PlayerStateSync;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Entity.class)
public abstract class ServerEntityMixin {

    @ModifyReturnValue(method = "makeBoundingBox", at = @At("RETURN"))
    private AABB animorph$offsetBoundingBox(AABB original) {
        if ((Object) this instanceof ServerPlayer player) {
            AnimorphBase animorph = AnimorphBase.getInstance();
            // With no AnimorphBase instance, the vanilla box is returned untouched.
            if (animorph == null) return original;

            PlayerStateSync playerState = animorph.getPlayersManager().getPlayerState(player);

            Hitboxes hitboxes = playerState.getHitboxes();
            if (hitboxes == null || !hitboxes.hasCustomHitboxes()) return original;

            // makeBoundingBox takes no pose argument, so the player's current pose selects the
            // hitbox.
            ModelHitbox hitbox = hitboxes.getHitbox(BoxUtils.toHitboxType(player.getPose()));
            // The offset grows with the player's scale. For example, an offset of (0, 0.5, 0) at
            // scale 2 moves the box by (0, 1, 0).
            return original.move(BoxUtils.offset(hitbox).scale(player.getScale()));
        }
        return original;
    }
}
