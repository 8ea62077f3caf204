package me.calrotia.animorph.platform;

import java.util.ServiceLoader;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.platform.services.IPlatformHelper;

/**
 * Finds the platform helper of the running loader through the services declared in
 * META-INF/services. The jar declares one helper per loader; the one whose loader has loaded this
 * mod is used. A helper for an absent loader fails to link or answers that the mod is not loaded.
 */
public class Services {
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    public static <T extends IPlatformHelper> T load(Class<T> clazz) {
        for (T helper : ServiceLoader.load(clazz, Services.class.getClassLoader())) {
            try {
                if (helper.isModLoaded(AnimorphCommon.MOD_ID)) {
                    AnimorphCommon.LOGGER.debug("Loaded {} for service {}", helper, clazz);
                    return helper;
                }
            } catch (LinkageError ignored) {
                // This helper's loader is not present.
            }
        }
        throw new IllegalStateException("Failed to load service for " + clazz.getName());
    }
}
