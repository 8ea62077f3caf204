/*
 * Lets other code read and replace the player-list entry that each client player stores in its
 * nullable playerInfo field; the getter returns that field as stored, even when it is null.
 */
package me.calrotia.animorph.client.mixin;

import me.calrotia.animorph.client.interfaces.FakePlayerAccessor;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientFakePlayerMixin implements FakePlayerAccessor {

    @Shadow
    private @Nullable PlayerInfo playerInfo;

    @Override
    public void animorph$setPlayerListEntry(PlayerInfo playerListEntry) {
        // The entry is stored without any check, so passing null clears it.
        playerInfo = playerListEntry;
    }

    @Override
    public PlayerInfo animorph$getOriginalPlayerListEntry() {
        return playerInfo;
    }
}
