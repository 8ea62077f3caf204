package me.calrotia.animorph.client.integrations.voice;

import java.util.UUID;

import me.calrotia.animorph.Constants;
import me.calrotia.animorph.platform.Services;

import su.plo.voice.api.addon.ClientAddonsLoader;
import su.plo.voice.api.client.PlasmoVoiceClient;

/**
 * Holds the active voice-chat provider (Simple Voice Chat or Plasmo Voice).
 * {@link SimpleVoiceChatProvider} registers itself through {@link #registerSimpleVoiceChat} when
 * SVC initializes its plugin; {@link #detectPlasmoVoice} loads the Plasmo Voice addon. The query
 * ({@link VoiceChatQuery}) and the nametag renderer only ask this manager. Simple Voice Chat takes
 * precedence when both are registered.
 */
public final class VoiceChatManager {

    /**
     * Fields are volatile so that a provider registered during mod setup is visible to the render
     * thread without locking.
     */
    private static volatile IVoiceChatProvider simpleVoiceChatProvider;
    private static volatile IVoiceChatProvider plasmoVoiceProvider;

    private VoiceChatManager() {
    }

    /** Called by {@link SimpleVoiceChatProvider} once SVC initializes the plugin. */
    static void registerSimpleVoiceChat(IVoiceChatProvider provider) {
        Constants.LOG.info("Voice chat integration: {} detected", provider.getId());
        // A later call replaces an earlier provider.
        simpleVoiceChatProvider = provider;
    }

    /**
     * Loads the {@link PlasmoVoiceProvider} as a Plasmo Voice addon, to receive its audio sources.
     * No-op when the mod isn't installed.
     */
    public static void detectPlasmoVoice() {
        // The guard runs before PlasmoVoiceProvider or ClientAddonsLoader is touched, since their
        // classes resolve only with the mod installed.
        if (!Services.PLATFORM.isModLoaded("plasmovoice")) {
            return;
        }
        try {
            PlasmoVoiceProvider provider = new PlasmoVoiceProvider();
            ClientAddonsLoader.INSTANCE.load(provider);
            // The field is assigned only after load succeeds, so a failed load leaves it null and
            // Plasmo inactive.
            plasmoVoiceProvider = provider;
            Constants.LOG.info("Voice chat integration: {} detected", provider.getId());
        } catch (Throwable t) {
            // Plasmo Voice present but unusable: voice integration stays disabled for it.
            Constants.LOG.warn("Voice chat integration: failed to register the Plasmo Voice addon", t);
        }
    }

    private static IVoiceChatProvider active() {
        // The volatile field is read once, so the null check and the returned value agree.
        IVoiceChatProvider svc = simpleVoiceChatProvider;
        return svc != null ? svc : plasmoVoiceProvider;
    }

    public static boolean isSimpleVoiceChatActive() {
        return simpleVoiceChatProvider != null;
    }

    public static boolean isPlasmoVoiceActive() {
        // SVC has precedence when both are present.
        return simpleVoiceChatProvider == null && plasmoVoiceProvider != null;
    }

    /**
     * The active Plasmo Voice client, or {@code null} if Plasmo Voice isn't present or its client
     * hasn't been injected yet. Used by {@link VoiceNametagIconRenderer} to read the player/entity
     * icon state.
     */
    public static PlasmoVoiceClient getPlasmoVoiceClient() {
        // Also null when plasmoVoiceProvider is null, since instanceof is false for null.
        return plasmoVoiceProvider instanceof PlasmoVoiceProvider plasmo ? plasmo.getVoiceClient() : null;
    }

    // Defensive wrappers: they never propagate an exception but return the default value, so a
    // failing provider can't break rendering.

    public static boolean isSpeaking(UUID playerId) {
        IVoiceChatProvider provider = active();
        if (provider == null) {
            return false;
        }
        try {
            return provider.isSpeaking(playerId);
        } catch (Throwable t) {
            return false;
        }
    }

    public static float getVoiceVolume(UUID playerId) {
        IVoiceChatProvider provider = active();
        if (provider == null) {
            return 0.0F;
        }
        try {
            return provider.getVoiceVolume(playerId);
        } catch (Throwable t) {
            return 0.0F;
        }
    }

    public static boolean isWhispering(UUID playerId) {
        IVoiceChatProvider provider = active();
        if (provider == null) {
            return false;
        }
        try {
            return provider.isWhispering(playerId);
        } catch (Throwable t) {
            return false;
        }
    }
}
