package me.calrotia.animorph.platform;

import me.calrotia.animorph.platform.services.IPlatformHelper;

import net.fabricmc.loader.api.FabricLoader;

public class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    /**
     * Simple Voice Chat finds SimpleVoiceChatProvider through the "voicechat" entrypoint of
     * fabric.mod.json, and Plasmo Voice is detected by VoiceChatIntegration, so nothing is left
     * to inject here.
     */
    @Override
    public void injectVoiceChatIntegration() {
    }
}
