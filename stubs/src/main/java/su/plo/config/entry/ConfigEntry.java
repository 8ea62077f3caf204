// Stand-in for Plasmo's su.plo.config.entry.ConfigEntry.
package su.plo.config.entry;

public class ConfigEntry<T> {
    private volatile T value;

    public ConfigEntry(T value) {
        this.value = value;
    }

    public T value() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
