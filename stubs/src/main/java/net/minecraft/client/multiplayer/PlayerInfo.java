// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        // No skin service is reached here, so the entry shows the default skin.
        this.skin = DefaultPlayerSkin.get(profile.getId());
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
