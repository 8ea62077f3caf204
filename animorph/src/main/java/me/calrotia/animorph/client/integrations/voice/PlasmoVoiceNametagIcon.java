package me.calrotia.animorph.client.integrations.voice;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.line.ClientSourceLine;
import su.plo.voice.api.client.audio.source.ClientAudioSource;
import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.proto.data.player.VoicePlayerInfo;

/**
 * Resolves the Plasmo Voice player-state icon for a morphed player: not-installed -> muted-locally
 * -> muted -> voice-disabled -> the highest-weight *activated* source line for the player's
 * sources, falling back to the sources of their entity.
 */
final class PlasmoVoiceNametagIcon {

    private PlasmoVoiceNametagIcon() {
    }

    /** Returns the icon to draw above the player, or {@code null} for no icon. */
    static ResourceLocation resolveIcon(PlasmoVoiceClient voiceClient, AbstractClientPlayer player) {
        // No voice connection to the server means there is no state to show, so no icon is drawn,
        // not even the "not installed" one.
        Optional<ServerConnection> connection = voiceClient.getServerConnection();
        if (connection.isEmpty()) {
            return null;
        }

        UUID playerId = player.getUUID();
        // Empty player info means the server lists no Plasmo Voice client for this player.
        Optional<VoicePlayerInfo> playerInfo = connection.get().getPlayerById(playerId);
        String iconLocation;
        if (playerInfo.isEmpty()) {
            // They don't have Plasmo Voice installed.
            iconLocation = "plasmovoice:textures/icons/headset_not_installed.png";
        } else if ((Boolean) voiceClient.getConfig().getVoice().getVolumes().getMute("source_" + playerId).value()) {
            iconLocation = "plasmovoice:textures/icons/speaker_disabled.png"; // Muted locally.
        } else if (playerInfo.get().isMuted()) {
            iconLocation = "plasmovoice:textures/icons/speaker_muted.png"; // Player is muted.
        } else if (playerInfo.get().isVoiceDisabled()) {
            iconLocation = "plasmovoice:textures/icons/headset_disabled.png"; // They disabled their voice.
        } else {
            // Get the currently active source of the highest source line weight.
            ClientSourceLine line = getHighestActivatedSourceLine(voiceClient,
                    voiceClient.getSourceManager().getPlayerSources(playerId));
            if (line == null) {
                Collection<? extends ClientAudioSource<?>> sources =
                        voiceClient.getSourceManager().getEntitySources(player.getId());
                line = getHighestActivatedSourceLine(voiceClient, sources);
            }
            if (line == null) {
                return null; // Not talking.
            }
            iconLocation = line.getIcon();
        }

        // tryParse yields null for a malformed location, which callers treat as no icon.
        return ResourceLocation.tryParse(iconLocation);
    }

    /** Highest-weight source line among the activated, icon-visible sources. */
    private static ClientSourceLine getHighestActivatedSourceLine(PlasmoVoiceClient voiceClient,
                                                                  Collection<? extends ClientAudioSource<?>> sources) {
        ClientSourceLine highest = null;
        for (ClientAudioSource<?> source : sources) {
            // Inactive sources and sources with a hidden icon never count. A source whose line id
            // is unknown is skipped as well.
            if (source.isActivated() && source.getSourceInfo().isIconVisible()) {
                Optional<ClientSourceLine> line = voiceClient.getSourceLineManager()
                        .getLineById(source.getSourceInfo().getLineId());
                // The comparison is strict, so on equal weights the first line in iteration order
                // wins.
                if (line.isPresent() && (highest == null || highest.getWeight() < line.get().getWeight())) {
                    highest = line.get();
                }
            }
        }
        return highest;
    }
}
