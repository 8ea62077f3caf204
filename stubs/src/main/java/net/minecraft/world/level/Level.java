// Stand-in for Minecraft's net.minecraft.world.level.Level.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

// An empty world: no blocks but air, time standing at 0, spawn at the origin.
public class Level {

    private final boolean isClientSide;
    private final Scoreboard scoreboard = new Scoreboard();

    public Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    /**
     * Always empty here, so getPlayerByUUID always gives null, while Minecraft's level lists its
     * loaded players.
     */
    public List<? extends Player> players() {
        return List.of();
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public BlockState getBlockState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    public long getGameTime() {
        return 0L;
    }

    public long getDayTime() {
        return 0L;
    }

    public int getMoonPhase() {
        return 0;
    }

    public BlockPos getSharedSpawnPos() {
        return BlockPos.ZERO;
    }

    public float getSharedSpawnAngle() {
        return 0.0F;
    }
}
