// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager.
package de.maxhenkel.voicechat.voice.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class ClientPlayerStateManager {
    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();
    private volatile UUID groupId;

    public void setPlayerState(UUID playerId, boolean disabled, boolean disconnected, UUID group) {
        states.put(playerId, new PlayerState(disabled, disconnected, group));
    }

    public void setGroupID(UUID groupId) {
        this.groupId = groupId;
    }

    public boolean isPlayerDisabled(Player player) {
        PlayerState state = states.get(player.getUUID());
        return state != null && state.disabled();
    }

    // A player the server sent no voice state for is not connected to voice chat.
    public boolean isPlayerDisconnected(Player player) {
        PlayerState state = states.get(player.getUUID());
        return state == null || state.disconnected();
    }

    public UUID getGroup(Player player) {
        PlayerState state = states.get(player.getUUID());
        return state != null ? state.group() : null;
    }

    public UUID getGroupID() {
        return groupId;
    }

    private record PlayerState(boolean disabled, boolean disconnected, UUID group) {
    }
}
