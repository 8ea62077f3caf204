/*
 * Counts calls to tick and passes itself to the consumer every interval calls, starting with the
 * first, until duration calls have passed.
 */
package me.calrotia.animorph.utils.schedules;

import java.util.function.Consumer;

public class ScheduledTask {
    protected int ticksElapsed = 0;
    protected final int interval;
    protected final int duration;
    protected final Consumer<ScheduledTask> consumer;
    protected boolean cancelled = false;

    public ScheduledTask(int interval, int duration, Consumer<ScheduledTask> consumer) {
        this.interval = interval;
        this.duration = duration;
        this.consumer = consumer;
    }

    public void tick() {
        if (cancelled) return;

        if (ticksElapsed >= duration) {
            cancel();
            return;
        }

        // With interval 5 and duration 12, the consumer runs at counts 0, 5 and 10, and the
        // thirteenth call cancels. An interval of zero throws ArithmeticException.
        if (ticksElapsed % interval == 0) {
            consumer.accept(this);
        }

        ticksElapsed++;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
