/*
 * Hooks two ServerPlayer methods. The tab-list name is replaced by the model display name from the
 * player's Animorph state when that name is not blank. After a game mode change, fly state is
 * synced through AnimorphBase. Both hooks return early when AnimorphBase has no instance.
 */
package me.calrotia.animorph.mixin;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.models.PlayerStateSync;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerEntityMixin {

    // display name override (for tab list)
    @Inject(method = "getTabListDisplayName", at = @At("HEAD"), cancellable = true)
    private void animorph$overridePlayerListName(CallbackInfoReturnable<Component> cir) {
        AnimorphBase animorph = AnimorphBase.getInstance();
        if (animorph == null) return;

        // The cast through Object is needed because the compiler sees the mixin class, and it
        // always holds at runtime since the mixin targets ServerPlayer.
        PlayerStateSync state = animorph.getPlayersManager().getPlayerState((ServerPlayer) (Object) this);
        String modelName = state.getModelDisplayName();
        // A null or blank name keeps the vanilla tab-list name.
        if (modelName == null || modelName.isBlank()) return;

        cir.setReturnValue(Component.literal(modelName));
    }

    // gamemode fly sync
    @Inject(method = "setGameMode", at = @At("TAIL"))
    private void animorph$onSetGameMode(GameType gameMode, CallbackInfoReturnable<Boolean> cir) {
        AnimorphBase animorph = AnimorphBase.getInstance();
        if (animorph == null) return;

        // Runs at TAIL, so the sync happens after setGameMode's own body has executed.
        animorph.syncFlyState((ServerPlayer) (Object) this);
    }
}
