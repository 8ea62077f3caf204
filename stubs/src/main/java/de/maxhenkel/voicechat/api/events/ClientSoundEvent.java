// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.ClientSoundEvent.
package de.maxhenkel.voicechat.api.events;

public class ClientSoundEvent {
    private final short[] rawAudio;
    private final boolean whispering;

    public ClientSoundEvent(short[] rawAudio, boolean whispering) {
        this.rawAudio = rawAudio;
        this.whispering = whispering;
    }

    /**
     * Read-only here, unlike the mod's event, which also has setRawAudio.
     */
    public short[] getRawAudio() {
        return rawAudio;
    }

    public boolean isWhispering() {
        return whispering;
    }
}
