/*
 * Hooks two Player methods at HEAD so that server-side players can take their name and size from
 * their Animorph state. Each hook first checks that the instance is a ServerPlayer and that
 * AnimorphBase exists, then reads the player's PlayerStateSync from the players manager. It sets a
 * return value only when the state has a display name or custom hitboxes. In every other case the
 * vanilla method runs unchanged.
 */
package me.calrotia.animorph.mixin;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.client.utils.BoxUtils;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.models.PlayerStateSync;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerEntityMixin {

    // display name override
    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true)
    private void animorph$overrideDisplayName(CallbackInfoReturnable<Component> cir) {
        // The mixin targets every Player, including non-server instances, and the cast through
        // Object is needed because the compiler sees this as the mixin class rather than a Player.
        if ((Object) this instanceof ServerPlayer player) {
            AnimorphBase animorph = AnimorphBase.getInstance();
            // Until AnimorphBase has an instance, the vanilla name is kept.
            if (animorph == null) return;

            PlayerStateSync state = animorph.getPlayersManager().getPlayerState(player);
            String modelName = state.getModelDisplayName();
            // A null or blank name, such as "  ", falls through to the vanilla display name.
            if (modelName == null || modelName.isBlank()) return;

            // Setting a return value on this cancellable HEAD injection skips the vanilla method
            // body.
            cir.setReturnValue(Component.literal(modelName));
        }
    }

    // hitbox override
    @Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
    private void animorph$overrideHitboxDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        if ((Object) this instanceof ServerPlayer player) {
            AnimorphBase animorph = AnimorphBase.getInstance();
            if (animorph == null) return;

            PlayerStateSync playerState = animorph.getPlayersManager()
                    .getPlayerState(player);

            Hitboxes hitboxes = playerState.getHitboxes();
            // Without custom hitboxes, every pose keeps its vanilla dimensions.
            if (hitboxes == null || !hitboxes.hasCustomHitboxes()) return;

            // The requested Pose picks the ModelHitbox through BoxUtils.toHitboxType, and that
            // hitbox is turned into EntityDimensions.
            ModelHitbox hitbox = hitboxes.getHitbox(BoxUtils.toHitboxType(pose));
            cir.setReturnValue(BoxUtils.toEntityDimensions(hitbox));
        }
    }
}
