// Stand-in for Plasmo Voice's su.plo.voice.api.client.config.ClientConfig.
package su.plo.voice.api.client.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import su.plo.config.entry.ConfigEntry;

public class ClientConfig {
    private final Voice voice = new Voice();

    public Voice getVoice() {
        return voice;
    }

    public static class Voice {
        private final Volumes volumes = new Volumes();

        public Volumes getVolumes() {
            return volumes;
        }
    }

    public static class Volumes {
        private final Map<String, ConfigEntry<Boolean>> mutes = new ConcurrentHashMap<>();

        // An entry asked for the first time is created unmuted and kept, so later changes to it stay.
        public ConfigEntry<Boolean> getMute(String key) {
            return mutes.computeIfAbsent(key, k -> new ConfigEntry<>(false));
        }
    }
}
