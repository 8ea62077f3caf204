package me.calrotia.animorph.client.integrations.voice;

import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager;

import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves the Simple Voice Chat player-state icon for a morphed player: whispering -> talking
 * -> disconnected -> group -> voice-disabled -> none. Read-only; driven by SVC's client-side state.
 */
final class SimpleVoiceChatNametagIcon {

    private static final String NAMESPACE = "voicechat";

    // Sprites of SVC's icons in the GUI sprite atlas.
    private static final ResourceLocation SPEAKER_ICON = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "icons/speaker");
    /**
     * These ids are looked up in the GUI sprite atlas, so they must match SVC's sprite names
     * rather than texture file paths.
     */
    private static final ResourceLocation WHISPER_SPEAKER_ICON = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "icons/speaker_whisper");
    private static final ResourceLocation SPEAKER_OFF_ICON = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "icons/speaker_off");
    private static final ResourceLocation DISCONNECT_ICON = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "icons/disconnected");
    private static final ResourceLocation GROUP_ICON = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "icons/group");

    private SimpleVoiceChatNametagIcon() {
    }

    /** Returns the icon to draw above the player, or {@code null} for no icon. */
    static ResourceLocation resolveIcon(AbstractClientPlayer player) {
        UUID playerId = player.getUUID();

        // Whisper is checked before speaking because, with the SVC provider, a whispering player
        // is also reported as speaking.
        if (VoiceChatManager.isWhispering(playerId)) {
            return WHISPER_SPEAKER_ICON;
        }

        if (VoiceChatManager.isSpeaking(playerId)) {
            return SPEAKER_ICON;
        }

        // Talking icons win over every status icon below, so a disconnected or grouped player who
        // is talking shows the speaker.
        ClientPlayerStateManager manager = ClientManager.getPlayerStateManager();
        if (manager.isPlayerDisconnected(player)) {
            return DISCONNECT_ICON;
        }

        UUID groupId = manager.getGroup(player);
        // A null group means no group. The group icon appears only for players in a group other
        // than the local player's.
        if (groupId != null && !groupId.equals(manager.getGroupID())) {
            return GROUP_ICON;
        }

        if (manager.isPlayerDisabled(player)) {
            return SPEAKER_OFF_ICON;
        }

        return null;
    }
}
