// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    @Nullable
    private PlayerInfo playerInfo;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.clientLevel = level;
    }

    /** Looked up once in the connection's tab list; stays null while the server has not listed the player. */
    @Nullable
    protected PlayerInfo getPlayerInfo() {
        if (playerInfo == null) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) {
                playerInfo = connection.getPlayerInfo(getUUID());
            }
        }
        return playerInfo;
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        // The stubbed connection lists no player, so this gives the default skin here.
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
}
