package me.calrotia.animorph.scanner;

import java.util.List;
import java.util.Set;

/**
 * Abstraction over a model configuration section.
 */
public interface ModelConfigSection {

    String getString(String path);

    String getString(String path, String defaultValue);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean defaultValue);

    double getDouble(String path);

    double getDouble(String path, double defaultValue);

    int getInt(String path);

    int getInt(String path, int defaultValue);

    List<String> getStringList(String path);

    boolean contains(String path);

    ModelConfigSection getConfigurationSection(String path);

    /**
     * Returns the keys in this section.
     *
     * @param deep whether nested keys are included
     */
    Set<String> getKeys(boolean deep);
}
