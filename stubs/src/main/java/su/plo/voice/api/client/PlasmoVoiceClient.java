// Stand-in for Plasmo Voice's su.plo.voice.api.client.PlasmoVoiceClient.
package su.plo.voice.api.client;

import java.util.Optional;

import su.plo.voice.api.client.audio.line.ClientSourceLineManager;
import su.plo.voice.api.client.audio.source.ClientSourceManager;
import su.plo.voice.api.client.config.ClientConfig;
import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.api.event.EventBus;

public class PlasmoVoiceClient {
    private final EventBus eventBus = new EventBus();
    private final ClientSourceManager sourceManager = new ClientSourceManager();
    private final ClientSourceLineManager sourceLineManager = new ClientSourceLineManager();
    private final ClientConfig config = new ClientConfig();
    private volatile ServerConnection serverConnection;

    public EventBus getEventBus() {
        return eventBus;
    }

    public ClientSourceManager getSourceManager() {
        return sourceManager;
    }

    public ClientSourceLineManager getSourceLineManager() {
        return sourceLineManager;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public Optional<ServerConnection> getServerConnection() {
        return Optional.ofNullable(serverConnection);
    }

    public void setServerConnection(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }
}
