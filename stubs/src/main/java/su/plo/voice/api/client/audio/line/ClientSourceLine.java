// Stand-in for Plasmo Voice's su.plo.voice.api.client.audio.line.ClientSourceLine.
package su.plo.voice.api.client.audio.line;

import java.util.UUID;

public class ClientSourceLine {
    private final UUID id;
    private final String icon;
    private final int weight;

    public ClientSourceLine(UUID id, String icon, int weight) {
        this.id = id;
        this.icon = icon;
        this.weight = weight;
    }

    public UUID getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public int getWeight() {
        return weight;
    }
}
