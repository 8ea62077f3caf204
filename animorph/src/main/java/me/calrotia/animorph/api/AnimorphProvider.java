/*
 * Static holder for one IMorphAPI: register replaces any earlier instance, isAvailable checks for
 * one, getApi returns it or throws.
 */
package me.calrotia.animorph.api;

public final class AnimorphProvider {
    private AnimorphProvider() {}

    private static IMorphAPI<?> api = null;

    @SuppressWarnings("unchecked")
    public static <P> IMorphAPI<P> getApi() {
        if (api == null) {
            throw new IllegalStateException("Animorph API is not initialized. Is the Animorph plugin loaded?");
        }
        // The cast is unchecked, so a wrong P fails only later.
        return (IMorphAPI<P>) api;
    }

    public static <P> void register(IMorphAPI<P> api) {
        AnimorphProvider.api = api;
    }

    public static boolean isAvailable() {
        return api != null;
    }
}
