// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent {

    /**
     * In Simple Voice Chat, EntitySound is an interface; here it is a class that code can
     * construct directly.
     */
    class EntitySound implements ClientReceiveSoundEvent {
        private final UUID id;
        private final short[] rawAudio;
        private final boolean whispering;

        public EntitySound(UUID id, short[] rawAudio, boolean whispering) {
            this.id = id;
            this.rawAudio = rawAudio;
            this.whispering = whispering;
        }

        public UUID getId() {
            return id;
        }

        public short[] getRawAudio() {
            return rawAudio;
        }

        public boolean isWhispering() {
            return whispering;
        }
    }
}
