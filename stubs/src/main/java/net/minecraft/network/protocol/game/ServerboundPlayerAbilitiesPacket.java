// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/**
 * No codec or handle method, unlike Minecraft.
 */
public class ServerboundPlayerAbilitiesPacket implements Packet<Object> {

    private final boolean flying;

    public ServerboundPlayerAbilitiesPacket(Abilities abilities) {
        this.flying = abilities.flying;
    }

    public boolean isFlying() {
        return flying;
    }
}
