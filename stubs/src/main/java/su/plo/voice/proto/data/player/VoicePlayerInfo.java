// Stand-in for Plasmo Voice's su.plo.voice.proto.data.player.VoicePlayerInfo.
package su.plo.voice.proto.data.player;

import java.util.UUID;

public class VoicePlayerInfo {
    private final UUID playerId;
    private final boolean muted;
    private final boolean voiceDisabled;

    public VoicePlayerInfo(UUID playerId, boolean muted, boolean voiceDisabled) {
        this.playerId = playerId;
        this.muted = muted;
        this.voiceDisabled = voiceDisabled;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isVoiceDisabled() {
        return voiceDisabled;
    }
}
