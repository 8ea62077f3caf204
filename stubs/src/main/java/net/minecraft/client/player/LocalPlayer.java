// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

import com.mojang.authlib.GameProfile;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    private final List<Component> chatMessages = new CopyOnWriteArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    // Keeps the chat and action-bar lines shown to this player, for the host to read.
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        chatMessages.add(message);
    }

    public List<Component> getChatMessages() {
        return chatMessages;
    }
}
