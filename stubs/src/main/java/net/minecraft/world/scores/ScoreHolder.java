// Stand-in for Minecraft's net.minecraft.world.scores.ScoreHolder.
package net.minecraft.world.scores;

public interface ScoreHolder {

    String getScoreboardName();
}
