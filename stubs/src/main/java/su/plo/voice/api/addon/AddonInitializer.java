// Stand-in for Plasmo Voice's su.plo.voice.api.addon.AddonInitializer.
package su.plo.voice.api.addon;

public interface AddonInitializer {
    void onAddonInitialize();
}
