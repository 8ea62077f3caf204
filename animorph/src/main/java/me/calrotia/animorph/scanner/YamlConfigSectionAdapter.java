/*
 * Every read forwards the path and any default straight to the wrapped section, so missing keys,
 * defaults and type conversion follow that section's own rules. The only logic here is wrapping
 * child sections, which keeps nested lookups behind the same interface.
 */
package me.calrotia.animorph.scanner;

import java.util.List;
import java.util.Set;

import me.calrotia.yamlconfig.AbstractConfigSection;
import me.calrotia.yamlconfig.ConfigurationSection;

/**
 * A YAML config file or section seen as a {@link ModelConfigSection}.
 */
public class YamlConfigSectionAdapter implements ModelConfigSection {
    /**
     * The adapter holds no copy of the values, so later changes to this section show through on
     * every call.
     */
    private final AbstractConfigSection section;

    public YamlConfigSectionAdapter(AbstractConfigSection section) {
        this.section = section;
    }

    @Override
    public String getString(String path) {
        return section.getString(path);
    }

    @Override
    public String getString(String path, String defaultValue) {
        return section.getString(path, defaultValue);
    }

    @Override
    public boolean getBoolean(String path) {
        return section.getBoolean(path);
    }

    @Override
    public boolean getBoolean(String path, boolean defaultValue) {
        return section.getBoolean(path, defaultValue);
    }

    @Override
    public double getDouble(String path) {
        return section.getDouble(path);
    }

    @Override
    public double getDouble(String path, double defaultValue) {
        return section.getDouble(path, defaultValue);
    }

    @Override
    public int getInt(String path) {
        return section.getInt(path);
    }

    @Override
    public int getInt(String path, int defaultValue) {
        return section.getInt(path, defaultValue);
    }

    @Override
    public List<String> getStringList(String path) {
        return section.getStringList(path);
    }

    @Override
    public boolean contains(String path) {
        return section.contains(path);
    }

    @Override
    public ModelConfigSection getConfigurationSection(String path) {
        ConfigurationSection child = section.getConfigurationSection(path);
        // A missing child gives null rather than an adapter around null, so callers must check
        // before descending; each call builds a new adapter.
        return child != null ? new YamlConfigSectionAdapter(child) : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // The deep flag is passed through unchanged.
        return section.getKeys(deep);
    }
}
