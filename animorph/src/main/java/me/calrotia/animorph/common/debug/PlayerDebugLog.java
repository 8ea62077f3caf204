package me.calrotia.animorph.common.debug;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Per-player debug event log.
 * <p>
 * Logging is only performed while it is enabled for the player, and it is the caller's
 * responsibility to guard expensive string construction via the {@link Supplier} overload of {@link #log}.
 */
public class PlayerDebugLog {

    /**
     * Hard cap on how many log entries are kept per player.
     */
    private static final int MAX_ENTRIES_PER_PLAYER = 50;

    /**
     * Timestamps with millisecond precision.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    /**
     * A player with no entry counts as disabled.
     */
    private final ConcurrentHashMap<UUID, Boolean> enabled = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Deque<String>> logs = new ConcurrentHashMap<>();

    public void enable(UUID playerId) {
        enabled.put(playerId, true);
        // putIfAbsent keeps an existing log, so re-enabling appends to the earlier entries.
        logs.putIfAbsent(playerId, new ArrayDeque<>());
    }

    public void disable(UUID playerId) {
        // Only clears the flag; the stored entries stay readable until onPlayerQuit.
        enabled.put(playerId, false);
    }

    public boolean isEnabled(UUID playerId) {
        return enabled.getOrDefault(playerId, false);
    }

    /**
     * Appends a log entry for the given player, if logging is enabled for them.
     *
     * @param playerId    UUID of the player the event is about
     * @param eventType   short category tag
     * @param description human-readable details, should not itself be expensive to build -
     *                    use the {@link Supplier} overload for that
     */
    public void log(UUID playerId, String eventType, String description) {
        if (!isEnabled(playerId)) {
            return;
        }

        String time = LocalTime.now().format(TIME_FORMAT);
        String caller = detectCaller();
        String line = "[" + time + "] " + eventType + ": " + description + " (caller: " + caller + ")";

        Deque<String> log = logs.computeIfAbsent(playerId, id -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so every access locks the deque itself; getLog locks the
        // same object.
        synchronized (log) {
            log.addLast(line);
            // Drops the oldest entries so at most MAX_ENTRIES_PER_PLAYER remain.
            while (log.size() > MAX_ENTRIES_PER_PLAYER) {
                log.removeFirst();
            }
        }
    }

    /**
     * Same as {@link #log(UUID, String, String)}, but the description is only built (and the
     * caller-stack is only walked) if logging is enabled - use this whenever the message needs
     * string concatenation or formatting.
     */
    public void log(UUID playerId, String eventType, Supplier<String> description) {
        if (!isEnabled(playerId)) {
            return;
        }
        log(playerId, eventType, description.get());
    }

    public List<String> getLog(UUID playerId) {
        Deque<String> log = logs.get(playerId);
        if (log == null) {
            return List.of();
        }
        synchronized (log) {
            // Copies under the lock so the caller gets a snapshot that later log calls cannot
            // change.
            return new ArrayList<>(log);
        }
    }

    public void onPlayerQuit(UUID playerId) {
        enabled.remove(playerId);
        logs.remove(playerId);
    }

    /**
     * Returns the first stack frame outside this mod's packages and java.lang.Thread, whose
     * getStackTrace frame comes first. Returns "unknown" if every frame is skipped.
     */
    private static String detectCaller() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (className.startsWith("me.calrotia.animorph") || className.startsWith("java.lang.Thread")) {
                continue;
            }
            return className + "#" + element.getMethodName();
        }
        return "unknown";
    }
}
