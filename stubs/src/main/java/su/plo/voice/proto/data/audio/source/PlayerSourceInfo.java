// Stand-in for Plasmo Voice's su.plo.voice.proto.data.audio.source.PlayerSourceInfo.
package su.plo.voice.proto.data.audio.source;

import java.util.UUID;

import su.plo.voice.proto.data.player.VoicePlayerInfo;

public class PlayerSourceInfo extends SourceInfo {
    private final VoicePlayerInfo playerInfo;

    public PlayerSourceInfo(UUID lineId, boolean iconVisible, VoicePlayerInfo playerInfo) {
        super(lineId, iconVisible);
        this.playerInfo = playerInfo;
    }

    public VoicePlayerInfo getPlayerInfo() {
        return playerInfo;
    }
}
