// Stand-in for Plasmo Voice's su.plo.voice.api.client.connection.ServerConnection.
package su.plo.voice.api.client.connection;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import su.plo.voice.proto.data.player.VoicePlayerInfo;

public class ServerConnection {
    private final Map<UUID, VoicePlayerInfo> players = new ConcurrentHashMap<>();

    public void addPlayer(VoicePlayerInfo player) {
        players.put(player.getPlayerId(), player);
    }

    public Optional<VoicePlayerInfo> getPlayerById(UUID playerId) {
        return Optional.ofNullable(players.get(playerId));
    }
}
