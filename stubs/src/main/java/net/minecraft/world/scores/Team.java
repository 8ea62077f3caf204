// Stand-in for Minecraft's net.minecraft.world.scores.Team.
package net.minecraft.world.scores;

import org.jetbrains.annotations.Nullable;

public abstract class Team {

    public boolean isAlliedTo(@Nullable Team other) {
        return other != null && this == other;
    }

    public abstract boolean canSeeFriendlyInvisibles();

    public abstract Visibility getNameTagVisibility();

    public enum Visibility {
        ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM
    }
}
