// Stand-in for Plasmo Voice's su.plo.voice.api.client.audio.source.ClientSourceManager.
package su.plo.voice.api.client.audio.source;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import su.plo.voice.proto.data.audio.source.EntitySourceInfo;
import su.plo.voice.proto.data.audio.source.PlayerSourceInfo;

public class ClientSourceManager {
    private final List<ClientAudioSource<?>> sources = new CopyOnWriteArrayList<>();

    public void addSource(ClientAudioSource<?> source) {
        sources.add(source);
    }

    public Collection<ClientAudioSource<?>> getPlayerSources(UUID playerId) {
        return sources.stream()
                .filter(source -> source.getSourceInfo() instanceof PlayerSourceInfo info
                        && info.getPlayerInfo().getPlayerId().equals(playerId))
                .toList();
    }

    public Collection<ClientAudioSource<?>> getEntitySources(int entityId) {
        return sources.stream()
                .filter(source -> source.getSourceInfo() instanceof EntitySourceInfo info && info.getEntityId() == entityId)
                .toList();
    }
}
