// Stand-in for Minecraft's net.minecraft.world.scores.ReadOnlyScoreInfo.
package net.minecraft.world.scores;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

import org.jetbrains.annotations.Nullable;

public interface ReadOnlyScoreInfo {

    int value();

    @Nullable
    NumberFormat numberFormat();

    // A missing score shows as 0; a score's own format wins over the fallback.
    static MutableComponent safeFormatValue(@Nullable ReadOnlyScoreInfo info, NumberFormat fallback) {
        if (info == null) {
            return fallback.format(0);
        }
        NumberFormat format = info.numberFormat() != null ? info.numberFormat() : fallback;
        return format.format(info.value());
    }
}
