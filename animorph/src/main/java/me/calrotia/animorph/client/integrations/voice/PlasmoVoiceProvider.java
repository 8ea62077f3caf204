package me.calrotia.animorph.client.integrations.voice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.source.ClientAudioSource;
import su.plo.voice.api.client.event.audio.source.AudioSourceWriteEvent;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.proto.data.audio.source.PlayerSourceInfo;
import su.plo.voice.proto.data.audio.source.SourceInfo;

/**
 * Bridges Plasmo Voice into the voice-chat integration as a Plasmo Voice client addon. It listens
 * to audio source writes and records, per player, the RMS volume of their voice; whether a player
 * is speaking is read from their activated audio sources.
 */
@Addon(id = "animorph", name = "Animorph", version = "1.0",
        scope = AddonLoaderScope.CLIENT, authors = "modauthor")
public final class PlasmoVoiceProvider implements IVoiceChatProvider, AddonInitializer {

    /**
     * Plasmo Voice client facade (Plasmo injects it when the addon loads; {@code null} until then).
     * Exposed so {@link VoiceNametagIconRenderer} can read the player/entity icon state.
     */
    @InjectPlasmoVoice
    @Getter
    private volatile PlasmoVoiceClient voiceClient;

    /**
     * Holds the RMS of the latest packet per player. It is written from audio callbacks and read
     * while rendering. Entries are never removed; getVoiceVolume hides stale values behind
     * isSpeaking.
     */
    private final Map<UUID, Float> volumeById = new ConcurrentHashMap<>();

    @Override
    public void onAddonInitialize() {
        // Relies on voiceClient already having been injected by the time Plasmo calls this.
        voiceClient.getEventBus().register(this, this);
    }

    @EventSubscribe
    public void onAudioSourceWrite(AudioSourceWriteEvent event) {
        // Only player voice sources belong to a single player.
        SourceInfo info = event.getSource().getSourceInfo();
        if (info instanceof PlayerSourceInfo playerSourceInfo) {
            UUID playerId = playerSourceInfo.getPlayerInfo().getPlayerId();
            // Each packet overwrites the previous value, so the volume is the latest packet's RMS,
            // not an average.
            volumeById.put(playerId, VoiceAudioMath.rms(event.getSamples()));
        }
    }

    @Override
    public String getId() {
        return "plasmo_voice";
    }

    @Override
    public boolean isSpeaking(UUID playerId) {
        // The volatile field is read once, so the null check and the use see the same client.
        PlasmoVoiceClient client = this.voiceClient;
        if (client == null) {
            return false; // The client hasn't been injected yet.
        }
        for (ClientAudioSource<?> source : client.getSourceManager().getPlayerSources(playerId)) {
            if (source.isActivated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public float getVoiceVolume(UUID playerId) {
        // The speaking check is required because volumeById keeps the last value after the player
        // falls silent.
        if (!isSpeaking(playerId)) {
            return 0.0F;
        }
        return volumeById.getOrDefault(playerId, 0.0F);
    }

    @Override
    public boolean isWhispering(UUID playerId) {
        // Whispering is not tracked here, so q.is_whispering always reads 0.0 with Plasmo Voice.
        return false;
    }
}
