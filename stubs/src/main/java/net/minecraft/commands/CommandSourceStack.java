// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String textName;
    private final List<Component> messages = new ArrayList<>();

    /** player is null for the console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, String textName) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public boolean hasPermission(int level) {
        return this.permissionLevel >= level;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public String getTextName() {
        return this.textName;
    }

    /** Kept for the host to read; a player source also receives it, as in the game. */
    public void sendSystemMessage(Component message) {
        this.messages.add(message);
        if (this.player != null) {
            this.player.sendSystemMessage(message);
        }
    }

    /** Every message sent to this source, in order. */
    public List<Component> getMessages() {
        return this.messages;
    }
}
