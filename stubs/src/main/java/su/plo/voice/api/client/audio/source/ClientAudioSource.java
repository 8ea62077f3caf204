// Stand-in for Plasmo Voice's su.plo.voice.api.client.audio.source.ClientAudioSource.
package su.plo.voice.api.client.audio.source;

import su.plo.voice.proto.data.audio.source.SourceInfo;

public class ClientAudioSource<T extends SourceInfo> {
    private final T sourceInfo;
    private volatile boolean activated;

    public ClientAudioSource(T sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public T getSourceInfo() {
        return sourceInfo;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
