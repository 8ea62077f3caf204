package me.calrotia.animorph.client.integrations.voice;

import me.calrotia.animorph.client.api.ClientMorphAPI;

/**
 * Entry point of the (optional) voice-chat integration. Simple Voice Chat registers its provider
 * itself through its plugin; when Plasmo Voice is installed, a {@link PlasmoVoiceProvider} is
 * registered as a Plasmo addon.
 *
 * <p>Registers the MoLang variables and installs the query that turns the voice volume,
 * whether the player is speaking or whispering and their distance into usable query values.
 */
public final class VoiceChatIntegration {

    private VoiceChatIntegration() {
    }

    public static void init() {
        // Register the variables up front so expressions referencing them are known to the parser.
        ClientMorphAPI.registerMolangVariable(VoiceChatMolangQueries.VOICE_VOLUME);
        ClientMorphAPI.registerMolangVariable(VoiceChatMolangQueries.IS_SPEAKING);
        ClientMorphAPI.registerMolangVariable(VoiceChatMolangQueries.IS_WHISPERING);
        ClientMorphAPI.registerMolangVariable(VoiceChatMolangQueries.VOICE_DISTANCE);
        // The query fills these four variables for each morphed player's animation.
        ClientMorphAPI.addMolangQuery(new VoiceChatQuery());

        // Activate the Plasmo Voice provider, if present.
        VoiceChatManager.detectPlasmoVoice();

        // Draw the voice chat mod's status icon above morphed players.
        VoiceNametagIconRenderer.register();
    }
}
