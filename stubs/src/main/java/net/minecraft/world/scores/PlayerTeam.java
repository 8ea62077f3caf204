// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam.
package net.minecraft.world.scores;

public class PlayerTeam extends Team {

    /**
     * Fixed values in this stub, while Minecraft's team reads both from options that can be
     * changed.
     */
    @Override
    public boolean canSeeFriendlyInvisibles() {
        return true;
    }

    @Override
    public Visibility getNameTagVisibility() {
        return Visibility.ALWAYS;
    }
}
