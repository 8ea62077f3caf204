// Stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader.
package net.neoforged.fml.loading;

public class FMLLoader {
    // Set by the host: true when launched as a production (not development) game.
    private static boolean production;

    public static boolean isProduction() {
        return production;
    }

    public static void setProduction(boolean production) {
        FMLLoader.production = production;
    }
}
