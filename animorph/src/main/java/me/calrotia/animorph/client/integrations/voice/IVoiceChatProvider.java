package me.calrotia.animorph.client.integrations.voice;

import java.util.UUID;

/**
 * Common contract for voice-chat providers (Simple Voice Chat, Plasmo Voice). The client-side
 * molang query and the nametag icon renderer only ever talk to this interface, so the rest of the
 * code stays identical whichever of the two mods is installed.
 *
 * <p>Implementations should be thread-safe: voice data is written from the voice mod's event
 * callbacks and read while rendering.
 */
public interface IVoiceChatProvider {

    /** Stable identifier of the provider (e.g. {@code "simple_voice_chat"}); used for diagnostics. */
    String getId();

    /**
     * Whether the player is currently speaking.
     *
     * <p>Implementations should handle {@code playerId} that may not be the local one.
     */
    boolean isSpeaking(UUID playerId);

    /** Current voice volume (0 when the player is not speaking). */
    float getVoiceVolume(UUID playerId);

    /** Whether the player is currently whispering. */
    boolean isWhispering(UUID playerId);
}
