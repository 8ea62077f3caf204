/*
 * Reads a refresh interval from the mod's config and starts an asynchronous repeating task that
 * asks the morph API to update text placeholders for every online player. The constructor calls
 * load and load calls run, so building the manager starts the task, and calling load again
 * reschedules it with the current config value.
 */
package me.calrotia.animorph.managers;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.utils.schedules.ScheduledTask;

/**
 * Runs the periodic placeholder-refresh task.
 */
public class PlaceholderManager {

    private final AnimorphBase mod;
    private ScheduledTask task;
    private long schedulerTick;

    public PlaceholderManager(AnimorphBase mod) {
        this.mod = mod;

        load();
    }

    public void load() {
        // A missing key is written back with the default 20 and saved, so the setting appears in
        // the config file.
        if (!mod.getConfigFile().contains("placeholder-check-interval")) {
            mod.getConfigFile().set("placeholder-check-interval", 20);
            mod.getConfigFile().save();
        }

        schedulerTick = mod.getConfigFile().getLong("placeholder-check-interval", 20L);

        this.run();
    }

    public void run() {
        // A negative interval disables the refresh task.
        if (schedulerTick < 0)
            return;

        // Cancelling the earlier task first stops a reload from leaving two timers running side by
        // side.
        if (task != null)
            task.cancel();

        // The task starts after a delay of 1 and then repeats every schedulerTick; with the
        // default of 20, all online players are walked once per 20 scheduler ticks.
        task = mod.getScheduler().runTaskTimerAsynchronously(
                1L,
                schedulerTick,
                () -> mod.getServer().getPlayerList().getPlayers().forEach((player) -> mod.getMorphAPI().updateTextPlaceholder(player))
        );
    }

}
