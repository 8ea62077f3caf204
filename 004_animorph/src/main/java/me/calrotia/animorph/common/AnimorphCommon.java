/*
 * Holds the mod id and shared logger, and runs caller-supplied logging only when a constant switch
 * allows it.
 */
package me.calrotia.animorph.common;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnimorphCommon {
    public static final String MOD_ID = "animorph";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static final boolean LOG_ENABLED = false;

    /**
     * With LOG_ENABLED false, the consumer is never invoked.
     */
    public static void sendOptionalLogger(Consumer<Logger> loggerConsumer) {
        if (AnimorphCommon.LOG_ENABLED)
            loggerConsumer.accept(AnimorphCommon.LOGGER);
    }
}
