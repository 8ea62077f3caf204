// Stand-in for Plasmo Voice's su.plo.voice.api.client.audio.line.ClientSourceLineManager.
package su.plo.voice.api.client.audio.line;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClientSourceLineManager {
    private final Map<UUID, ClientSourceLine> lines = new ConcurrentHashMap<>();

    public void register(ClientSourceLine line) {
        lines.put(line.getId(), line);
    }

    public Optional<ClientSourceLine> getLineById(UUID id) {
        return Optional.ofNullable(lines.get(id));
    }
}
