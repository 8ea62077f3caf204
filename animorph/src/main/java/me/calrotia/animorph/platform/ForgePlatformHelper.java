package me.calrotia.animorph.platform;

import me.calrotia.animorph.platform.services.IPlatformHelper;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;

public class ForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "Forge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLLoader.isProduction();
    }

    /**
     * Simple Voice Chat finds SimpleVoiceChatProvider through its @ForgeVoicechatPlugin
     * annotation, and Plasmo Voice is detected by VoiceChatIntegration, so nothing is left to
     * inject here.
     */
    @Override
    public void injectVoiceChatIntegration() {
    }
}
