/*
 * Swaps in a player-list entry while keeping the original one readable.
 */
package me.calrotia.animorph.client.interfaces;

import net.minecraft.client.multiplayer.PlayerInfo;

public interface FakePlayerAccessor {

    void animorph$setPlayerListEntry(PlayerInfo playerListEntry);

    PlayerInfo animorph$getOriginalPlayerListEntry();
}
