// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/**
 * Who a payload came from or went to, and the receiving side's main thread.
 */
public interface IPayloadContext {
    Player player();

    void enqueueWork(Runnable task);
}
