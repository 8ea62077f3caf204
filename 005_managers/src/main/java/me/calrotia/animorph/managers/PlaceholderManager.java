/*
 * Refreshes text placeholders for all online players on an asynchronous Bukkit timer whose period
 * comes from placeholder-check-interval.
 */
package me.calrotia.animorph.managers;

import me.calrotia.animorph.Animorph;

import org.bukkit.scheduler.BukkitTask;

public class PlaceholderManager {
    private final Animorph plugin;
    private BukkitTask task;
    private long schedulerTick;
    
    public PlaceholderManager(Animorph plugin) {
        this.plugin = plugin;
        load();
    }
    
    public void load() {
        // A missing interval is written back as 20 and saved to the config.
        if (!plugin.getConfigFile().contains("placeholder-check-interval")) {
            plugin.getConfigFile().set("placeholder-check-interval", 20);
            plugin.getConfigFile().save();
        }
        
        this.schedulerTick = plugin.getConfigFile().getLong("placeholder-check-interval", 20);
        run();
    }
    
    public void run() {
        // A negative interval skips scheduling.
        if (schedulerTick < 0)
            return;
        
        // Cancelling first stops repeated load() calls from stacking timers.
        if (task != null)
            task.cancel();
        
        // Starts after 1 tick and repeats every schedulerTick ticks; 20 ticks is one second at the
        // normal rate.
        this.task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                    plugin.getServer().getOnlinePlayers().forEach(player -> plugin.getMorphAPI().updateTextPlaceholder(player));
                }, 1,
                schedulerTick);
    }
}
