// Stand-in for Plasmo Voice's su.plo.voice.api.addon.ClientAddonsLoader.
package su.plo.voice.api.addon;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.client.PlasmoVoiceClient;

public final class ClientAddonsLoader {
    public static final ClientAddonsLoader INSTANCE = new ClientAddonsLoader();

    private final List<Object> addons = new CopyOnWriteArrayList<>();
    private volatile PlasmoVoiceClient voiceClient;

    private ClientAddonsLoader() {
    }

    public void load(Object addon) {
        if (!addon.getClass().isAnnotationPresent(Addon.class)) {
            throw new IllegalArgumentException("Addon class " + addon.getClass().getName() + " is not annotated with @Addon");
        }
        addons.add(addon);
        PlasmoVoiceClient client = voiceClient;
        if (client != null) {
            initialize(addon, client);
        }
    }

    // Plays the mod's client start: every addon loaded so far gets the client injected and is initialized.
    public void setVoiceClient(PlasmoVoiceClient client) {
        this.voiceClient = client;
        for (Object addon : addons) {
            initialize(addon, client);
        }
    }

    private static void initialize(Object addon, PlasmoVoiceClient client) {
        for (Class<?> type = addon.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(InjectPlasmoVoice.class) && field.getType().isInstance(client)) {
                    try {
                        field.setAccessible(true);
                        field.set(addon, client);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Cannot inject " + field, e);
                    }
                }
            }
        }
        if (addon instanceof AddonInitializer initializer) {
            initializer.onAddonInitialize();
        }
    }
}
