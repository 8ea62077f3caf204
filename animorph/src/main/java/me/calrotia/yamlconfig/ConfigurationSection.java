package me.calrotia.yamlconfig;

import java.util.Map;

/*
* Represents a section of a configuration.
* */
public class ConfigurationSection extends AbstractConfigSection {
    public ConfigurationSection(Map<String, Object> data) {
        // Stores the caller's map reference without copying, so outside edits stay visible.
        this.data = data;
    }
}
