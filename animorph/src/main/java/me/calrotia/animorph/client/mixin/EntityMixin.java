/*
 * Lets morph players with custom hitboxes override entity size and bounding box. The dimensions
 * used when refreshing come from the per-pose custom map, scaled by the player's scale, and each
 * built bounding box is shifted by the hitbox offset, also scaled. Other entities, and players
 * without custom hitboxes, keep vanilla behaviour.
 */
package me.calrotia.animorph.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.utils.BoxUtils;
import me.calrotia.animorph.common.models.ModelHitbox;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Entity.class)
public abstract class EntityMixin {

    @Redirect(
        method = "refreshDimensions",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;getDimensions(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;"
        )
    )
    private EntityDimensions animorph$redirectCalculateBoundingBox(Entity instance, Pose pose) {
        // Example: standing dimensions of 0.6 by 1.8 at scale 2 become 1.2 by 3.6.
        if (this instanceof IPlayerMorph playerMorph) {
            if (playerMorph.animorph$getHitboxDimensions() != null
                && playerMorph.animorph$getHitboxes().hasCustomHitboxes()
            ) {
                return playerMorph.animorph$getHitboxDimension(BoxUtils.toHitboxType(pose))
                    .scale(playerMorph.animorph$getPlayer().getScale());
            }
        }

        return instance.getDimensions(pose);
    }

    @ModifyReturnValue(
        method = "makeBoundingBox",
        at = @At("RETURN")
    )
    private AABB animorph$offsetBoundingBox(AABB original) {
        if (this instanceof IPlayerMorph playerMorph) {
            if (playerMorph.animorph$getHitboxDimensions() != null
                && playerMorph.animorph$getHitboxes().hasCustomHitboxes()
            ) {
                // The hitbox for the current pose supplies the offset; for example, an offset of
                // 0.5 upward at scale 2 moves the box up by 1.0.
                Pose pose = ((Entity) (Object) this).getPose();

                ModelHitbox hitbox = playerMorph.animorph$getHitboxes().getHitbox(BoxUtils.toHitboxType(pose));
                final double scale = playerMorph.animorph$getPlayer().getScale();

                return original.move(BoxUtils.offset(hitbox).scale(scale));
            }
        }

        return original;
    }
}
