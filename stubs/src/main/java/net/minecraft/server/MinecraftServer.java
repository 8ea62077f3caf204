// Stand-in for Minecraft's net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer implements Executor {

    private final Path serverDirectory;
    private final PlayerList playerList;
    private final ServerLevel overworld;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.playerList = new PlayerList(this);
        this.overworld = new ServerLevel(this);
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    // There is no separate server thread: the caller's thread acts as it, so the task runs at once.
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }
}
