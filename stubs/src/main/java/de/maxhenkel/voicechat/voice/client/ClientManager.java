// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.voice.client.ClientManager.
package de.maxhenkel.voicechat.voice.client;

public class ClientManager {
    private static final ClientPlayerStateManager PLAYER_STATE_MANAGER = new ClientPlayerStateManager();

    public static ClientPlayerStateManager getPlayerStateManager() {
        return PLAYER_STATE_MANAGER;
    }
}
