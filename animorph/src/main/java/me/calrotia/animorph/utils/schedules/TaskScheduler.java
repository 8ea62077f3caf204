/*
 * Holds tasks in one list that the caller advances through tick. Each pass drops cancelled tasks
 * and then ticks the rest. There are three task kinds: repeating consumers, one-shot delayed
 * runnables, and timers that start their runnable with CompletableFuture.runAsync.
 */
package me.calrotia.animorph.utils.schedules;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class TaskScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();

    public void tick() {
        // A task that cancels itself during a pass stays listed until the next call removes it
        // here.
        tasks.removeIf(task -> task.isCancelled());
        for (ScheduledTask task : tasks) {
            task.tick();
        }
    }

    public void scheduleRepeatingTask(int interval, int duration, Consumer<ScheduledTask> consumer) {
        tasks.add(new ScheduledTask(interval, duration, consumer));
    }

    public void runLater(int delayTicks, Runnable task) {
        tasks.add(new OneTimeTask(delayTicks, task));
    }

    /**
     * This task's tick never cancels it, so calling cancel on the returned handle is the only way
     * to stop it.
     */
    public ScheduledTask runTaskTimerAsynchronously(long delay, long interval, Runnable runnable) {
        AsyncTimerTask task = new AsyncTimerTask(delay, interval, runnable);
        tasks.add(task);
        return task;
    }

    // Internal classes

    private static class OneTimeTask extends ScheduledTask {
        private final Runnable task;

        public OneTimeTask(int delayTicks, Runnable task) {
            super(delayTicks, delayTicks, task1 -> {
            });
            this.task = task;
        }

        @Override
        public void tick() {
            if (isCancelled()) return;
            // The runnable fires on call delayTicks + 1. With delay 3, calls one to three count up
            // and call four runs it. A delay of zero runs it on the first call.
            if (ticksElapsed >= interval) {
                task.run();
                cancel();
            } else {
                ticksElapsed++;
            }
        }
    }

    private static class AsyncTimerTask extends ScheduledTask {
        private final long delay;
        private final long repeatInterval;
        private final Runnable runnable;
        private long ticks = 0;

        public AsyncTimerTask(long delay, long repeatInterval, Runnable runnable) {
            super(1, Integer.MAX_VALUE, ignored -> {
            });
            this.delay = delay;
            this.repeatInterval = repeatInterval;
            this.runnable = runnable;
        }

        @Override
        public void tick() {
            if (isCancelled()) return;

            // With delay 2 and interval 3, the runnable starts when ticks is 2, 5, 8 and so on.
            if (ticks >= delay && (ticks - delay) % repeatInterval == 0) {
                CompletableFuture.runAsync(runnable);
            }
            ticks++;
        }
    }
}
