// Stand-in for Minecraft's net.minecraft.Util.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Util {

    // Caches one result per argument; the function runs once per distinct argument.
    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return argument -> cache.computeIfAbsent(argument, function);
    }
}
