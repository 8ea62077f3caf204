package me.calrotia.animorph.client.integrations.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Bridges Simple Voice Chat into the {@link IVoiceChatProvider} interface: on every received or
 * locally recorded audio packet, it computes the packet's RMS and associates it with the speaking
 * player, then derives the speaking/volume state from that data.
 */
@ForgeVoicechatPlugin
public class SimpleVoiceChatProvider implements VoicechatPlugin, IVoiceChatProvider {

    /**
     * Time window (in ms) since the last audio packet within which a player is still
     * considered "speaking" — bridges the gap between two packets.
     */
    private static final long SPEAKING_DECAY_MS = 300L;

    /**
     * Holds the latest state per player, replaced whole on each packet. It is written from SVC
     * audio callbacks and read while rendering. Entries are never removed; freshState ignores old
     * ones.
     */
    private final Map<UUID, VoiceState> states = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return "animorph";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // From this point on, Simple Voice Chat takes precedence over Plasmo Voice in
        // VoiceChatManager.
        VoiceChatManager.registerSimpleVoiceChat(this);
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Other players' voice arrives as EntitySound; its id is the speaking player's UUID.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::onEntitySound);
        // The local player's own microphone audio comes through ClientSoundEvent, not through
        // EntitySound.
        registration.registerEvent(ClientSoundEvent.class, this::onLocalMic);
    }

    private void onEntitySound(ClientReceiveSoundEvent.EntitySound event) {
        update(event.getId(), event.getRawAudio(), event.isWhispering());
    }

    private void onLocalMic(ClientSoundEvent event) {
        // Without a local player there is no UUID to store under, so the packet is dropped.
        UUID playerId = LocalPlayer.uuid();
        if (playerId == null) {
            return;
        }
        update(playerId, event.getRawAudio(), event.isWhispering());
    }

    private void update(UUID playerId, short[] samples, boolean whispering) {
        // Empty packets are ignored, so they neither refresh the timestamp nor record a zero
        // volume.
        if (samples.length == 0) {
            return;
        }
        // The record is immutable and replaced as a whole, so readers never see volume and whisper
        // flag from different packets.
        states.put(playerId, new VoiceState(VoiceAudioMath.rms(samples), whispering, System.currentTimeMillis()));
    }

    @Override
    public String getId() {
        return "simple_voice_chat";
    }

    @Override
    public boolean isSpeaking(UUID playerId) {
        return freshState(playerId) != null;
    }

    @Override
    public float getVoiceVolume(UUID playerId) {
        VoiceState state = freshState(playerId);
        return state != null ? state.volume : 0.0F;
    }

    @Override
    public boolean isWhispering(UUID playerId) {
        VoiceState state = freshState(playerId);
        return state != null && state.whispering;
    }

    private VoiceState freshState(UUID playerId) {
        VoiceState state = states.get(playerId);
        // The check is strict. A packet stamped at 1000 ms is still fresh at 1300 ms and counts as
        // silent from 1301 ms.
        if (state == null || System.currentTimeMillis() - state.timestampMs > SPEAKING_DECAY_MS) {
            return null;
        }
        return state;
    }

    /** Resolves the local player's UUID, or {@code null} when there is no local player. */
    private static final class LocalPlayer {
        private static UUID uuid() {
            AbstractClientPlayer player = Minecraft.getInstance().player;
            return player != null ? player.getUUID() : null;
        }
    }

    /** Per-player state, updated on every audio packet. */
    private record VoiceState(float volume, boolean whispering, long timestampMs) {
    }
}
