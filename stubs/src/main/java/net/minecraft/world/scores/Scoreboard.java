// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard.
package net.minecraft.world.scores;

import org.jetbrains.annotations.Nullable;

// No objectives, scores or teams are made in this host.
public class Scoreboard {

    @Nullable
    public Objective getDisplayObjective(DisplaySlot slot) {
        return null;
    }

    @Nullable
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        return null;
    }

    @Nullable
    public PlayerTeam getPlayersTeam(String playerName) {
        return null;
    }
}
