// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {

    private final MinecraftServer server;
    private final List<Component> systemMessages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), gameProfile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    // Returns false when the mode is already set; otherwise stores it and updates the abilities.
    public boolean setGameMode(GameType gameMode) {
        // Unlike Minecraft, no game-mode packet is sent and the new abilities are not pushed to
        // the client.
        if (this.gameMode == gameMode) {
            return false;
        }
        this.gameMode = gameMode;
        gameMode.updatePlayerAbilities(getAbilities());
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public int getPermissionLevel() {
        // A plain stored field; Minecraft asks the server for the profile's level.
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Nullable
    public Component getTabListDisplayName() {
        return null;
    }

    public void sendSystemMessage(Component message) {
        // Kept in a list rather than sent through the connection as in Minecraft.
        systemMessages.add(message);
    }

    public List<Component> getSystemMessages() {
        return systemMessages;
    }
}
