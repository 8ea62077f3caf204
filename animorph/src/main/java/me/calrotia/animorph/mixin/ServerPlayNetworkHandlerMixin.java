/*
 * After the server processes a client's abilities packet, it asks AnimorphBase to sync fly state
 * for the player on this connection. The hook runs at RETURN, so it sees the abilities after the
 * vanilla handler has applied the packet.
 */
package me.calrotia.animorph.mixin;

import me.calrotia.animorph.AnimorphBase;

import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerPlayNetworkHandlerMixin {

    /**
     * Shadowed field that gives access to the listener's own player, which is the one passed to
     * syncFlyState.
     */
    @Shadow public ServerPlayer player;

    @Inject(method = "handlePlayerAbilities", at = @At("RETURN"))
    private void onFlyToggle(ServerboundPlayerAbilitiesPacket packet, CallbackInfo ci) {
        AnimorphBase animorph = AnimorphBase.getInstance();
        animorph.syncFlyState(player);
    }
}
