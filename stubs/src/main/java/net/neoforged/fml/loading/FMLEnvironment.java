// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    // Set by the host to the distribution it runs as.
    public static Dist dist;
}
