// Stand-in for Minecraft's net.minecraft.world.level.GameType.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    // Creative may fly, spectators always fly, the other modes may not fly.
    public void updatePlayerAbilities(Abilities abilities) {
        if (this == CREATIVE) {
            abilities.mayfly = true;
        } else if (this == SPECTATOR) {
            abilities.mayfly = true;
            abilities.flying = true;
        } else {
            abilities.mayfly = false;
            abilities.flying = false;
        }
    }
}
