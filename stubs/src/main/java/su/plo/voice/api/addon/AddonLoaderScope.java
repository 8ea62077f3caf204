// Stand-in for Plasmo Voice's su.plo.voice.api.addon.AddonLoaderScope.
package su.plo.voice.api.addon;

public enum AddonLoaderScope {
    CLIENT
}
