// Stand-in for Plasmo Voice's su.plo.voice.proto.data.audio.source.SourceInfo.
package su.plo.voice.proto.data.audio.source;

import java.util.UUID;

public class SourceInfo {
    private final UUID lineId;
    private final boolean iconVisible;

    public SourceInfo(UUID lineId, boolean iconVisible) {
        this.lineId = lineId;
        this.iconVisible = iconVisible;
    }

    public UUID getLineId() {
        return lineId;
    }

    public boolean isIconVisible() {
        return iconVisible;
    }
}
