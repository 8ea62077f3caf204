// Stand-in for Minecraft's net.minecraft.world.scores.Objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

import org.jetbrains.annotations.Nullable;

public class Objective {

    private final Component displayName;
    @Nullable
    private final NumberFormat numberFormat;

    public Objective(Component displayName, @Nullable NumberFormat numberFormat) {
        this.displayName = displayName;
        this.numberFormat = numberFormat;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) {
        return numberFormat != null ? numberFormat : fallback;
    }
}
