// Stand-in for Plasmo Voice's su.plo.voice.proto.data.audio.source.EntitySourceInfo.
package su.plo.voice.proto.data.audio.source;

import java.util.UUID;

public class EntitySourceInfo extends SourceInfo {
    private final int entityId;

    public EntitySourceInfo(UUID lineId, boolean iconVisible, int entityId) {
        super(lineId, iconVisible);
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
