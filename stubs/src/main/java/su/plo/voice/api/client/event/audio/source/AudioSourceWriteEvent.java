// Stand-in for Plasmo Voice's su.plo.voice.api.client.event.audio.source.AudioSourceWriteEvent.
package su.plo.voice.api.client.event.audio.source;

import su.plo.voice.api.client.audio.source.ClientAudioSource;

public class AudioSourceWriteEvent {
    private final ClientAudioSource<?> source;
    private final short[] samples;

    public AudioSourceWriteEvent(ClientAudioSource<?> source, short[] samples) {
        this.source = source;
        this.samples = samples;
    }

    public ClientAudioSource<?> getSource() {
        return source;
    }

    public short[] getSamples() {
        return samples;
    }
}
