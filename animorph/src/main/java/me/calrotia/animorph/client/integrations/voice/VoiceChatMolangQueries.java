package me.calrotia.animorph.client.integrations.voice;

/**
 * Names of the MoLang queries exposed by the voice-chat integration.
 *
 * <p>Model authors use them in expressions, for example:
 * <pre>
 * "pre_effect_script": "v.e_scale = q.voice_volume;"
 * </pre>
 */
public final class VoiceChatMolangQueries {

    /** Current voice volume of the player. */
    public static final String VOICE_VOLUME = "query.voice_volume";

    /** {@code 1.0} while the player is speaking, {@code 0.0} otherwise. */
    public static final String IS_SPEAKING = "query.is_speaking";

    /** {@code 1.0} while the player is whispering. */
    public static final String IS_WHISPERING = "query.is_whispering";

    /** Distance in blocks from the local player to the player. */
    public static final String VOICE_DISTANCE = "query.voice_distance";

    private VoiceChatMolangQueries() {
    }
}
