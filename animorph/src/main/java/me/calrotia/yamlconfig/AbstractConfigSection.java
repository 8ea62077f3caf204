/*
 * Reads and writes values in a tree of nested maps by dotted paths. Every typed getter goes
 * through get and turns a missing or ill-typed value into its default, so callers never see an
 * exception for bad data. set walks the tree the same way get does, building sections as it goes.
 * getKeys flattens the tree back into paths.
 */
package me.calrotia.yamlconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of YAML data read through dotted paths ("stop.on_death"). A key that itself holds
 * dots is found too: at each level the whole remaining path is tried as a key first, then the
 * longest prefix that names a section.
 */
public abstract class AbstractConfigSection {
    /**
     * Subclasses may replace this map as a whole, as ConfigFile.reload does. The linked map keeps
     * insertion order, which is the order getKeys reports.
     */
    protected Map<String, Object> data = new LinkedHashMap<>();

    public Object get(String path) {
        return get(data, path);
    }

    @SuppressWarnings("unchecked")
    private static Object get(Map<String, Object> map, String path) {
        if (map.containsKey(path)) {
            return map.get(path);
        }
        // Prefixes are tried longest first. For "a.b.c" it tries key "a.b" with rest "c", then key
        // "a" with rest "b.c". The condition dot > 0 never splits at a leading dot.
        for (int dot = path.lastIndexOf('.'); dot > 0; dot = path.lastIndexOf('.', dot - 1)) {
            if (map.get(path.substring(0, dot)) instanceof Map<?, ?> section) {
                Object value = get((Map<String, Object>) section, path.substring(dot + 1));
                // A prefix section that lacks the rest gives null, and the loop goes on to shorter
                // prefixes. A key stored with a null value is indistinguishable from a missing
                // one.
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * A path whose value is an explicit YAML null counts as absent.
     */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * Stores the value at the path, creating the sections on the way.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> map = data;
        // Example: set("stop.on_death", true) gives keys ["stop", "on_death"]. If data already has
        // the literal key "stop.on_death", that entry is overwritten. Otherwise the value goes
        // into the "stop" section.
        String[] keys = path.split("\\.");
        int start = 0;
        for (int i = 0; i < keys.length - 1; i++) {
            // At each level, the rest of the path is checked as an existing literal key first.
            // This updates a dotted key in place instead of adding a nested copy that get would
            // never reach.
            if (map.containsKey(path.substring(start))) {
                map.put(path.substring(start), value);
                return;
            }
            // This moves start past the key and its dot, so path.substring(start) is always the
            // part of the path below the map being entered.
            start += keys[i].length() + 1;
            Object child = map.get(keys[i]);
            // A non-section value in the way, such as a string at "stop", is replaced by an empty
            // section and is lost.
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                map.put(keys[i], child);
            }
            map = (Map<String, Object>) child;
        }
        map.put(keys[keys.length - 1], value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String defaultValue) {
        Object value = get(path);
        // A section reads as the default rather than as the map's text.
        return value == null || value instanceof Map ? defaultValue : String.valueOf(value);
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        Object value = get(path);
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Text goes through Boolean.parseBoolean, so only "true" (any case) gives true. Any other
        // string, such as "yes", gives false rather than the default.
        return value instanceof String text ? Boolean.parseBoolean(text) : defaultValue;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int defaultValue) {
        Number number = getNumber(path);
        // intValue truncates toward zero: 2.9 gives 2, and the string "3" is parsed as 3.0 and
        // gives 3.
        return number == null ? defaultValue : number.intValue();
    }

    public long getLong(String path, long defaultValue) {
        Number number = getNumber(path);
        return number == null ? defaultValue : number.longValue();
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double defaultValue) {
        Number number = getNumber(path);
        return number == null ? defaultValue : number.doubleValue();
    }

    private Number getNumber(String path) {
        Object value = get(path);
        if (value instanceof Number number) {
            return number;
        }
        try {
            // Strings are trimmed and parsed as doubles, so " 42 " gives 42.0. Text that is not a
            // number gives null, and the caller's default is used.
            return value instanceof String text ? Double.valueOf(text.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The list's entries as strings; empty when the path holds no list.
     */
    public List<String> getStringList(String path) {
        if (!(get(path) instanceof List<?> list)) {
            return Collections.emptyList();
        }
        List<String> strings = new ArrayList<>();
        for (Object entry : list) {
            // Each entry is turned into text, so a null entry becomes "null" and a nested map
            // becomes its toString.
            strings.add(String.valueOf(entry));
        }
        return strings;
    }

    /**
     * The section at the path, or null when the path holds no section.
     */
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }

    /**
     * The keys in their YAML order; with deep, nested keys too, as dotted paths.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(data, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collectKeys(Map<String, Object> map, String prefix, boolean deep, Set<String> keys) {
        map.forEach((key, value) -> {
            // Example: {stop: {on_death: true}} gives "stop" and "stop.on_death" with deep, and
            // only "stop" without it.
            keys.add(prefix + key);
            if (deep && value instanceof Map<?, ?> section) {
                collectKeys((Map<String, Object>) section, prefix + key + ".", true, keys);
            }
        });
    }
}
