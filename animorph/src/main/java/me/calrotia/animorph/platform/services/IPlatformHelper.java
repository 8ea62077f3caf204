package me.calrotia.animorph.platform.services;

/**
 * Platform-specific helper that abstracts mod loader differences.
 */
public interface IPlatformHelper {

    String getPlatformName();

    boolean isModLoaded(String modId);

    /**
     * Returns true if the current environment is development.
     */
    boolean isDevelopmentEnvironment();

    /**
     * Gets the name of the environment.
     */
    default String getEnvironmentName() {
        // Derived only from isDevelopmentEnvironment, so implementations need supply just that
        // flag.
        return isDevelopmentEnvironment() ? "development" : "production";
    }

    /**
     * Sets up the voice chat integration for this platform.
     */
    void injectVoiceChatIntegration();
}
