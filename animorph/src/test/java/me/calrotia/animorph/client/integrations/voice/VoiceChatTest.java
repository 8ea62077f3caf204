/*
 * Starts the client and the Simple Voice Chat plugin, then sends voice events through the plugin's
 * registered handlers. Each test checks the speaking, whispering and volume state that
 * VoiceChatManager keeps per player, or the Molang voice queries built on it. Steve stands at x 0
 * and Alex at x 5, so they are 5 blocks apart.
 */
package me.calrotia.animorph.client.integrations.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.Arrays;
import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.ClientMorphAPIHandlerImpl;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerModel;
import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;
import me.calrotia.animorph.client.managers.AnimationsManager;
import me.calrotia.animorph.client.managers.ModelsManager;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.managers.TexturesManager;
import me.calrotia.animorph.client.molang.MolangQueriesRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.loading.math.MathParser;

/** Simple Voice Chat's audio drives the speaking state and the voice Molang queries of a morph. */
class VoiceChatTest {
    /**
     * Both players share this level and differ only along x.
     */
    private static final ClientLevel level = new ClientLevel();
    private static final LocalPlayer steve = player("Steve", 0);
    private static final LocalPlayer alex = player("Alex", 5);
    private static final EventRegistration voiceEvents = new EventRegistration();

    private static LocalPlayer player(String name, double x) {
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), name), new ClientPacketListener());
        player.setPos(x, 64, 0);
        return player;
    }

    /**
     * Each frame holds 480 samples of one level. The expected volumes match level divided by
     * 32768: 16384 gives 0.5 and 24576 gives 0.75.
     */
    private static short[] audio(short level) {
        short[] samples = new short[480];
        Arrays.fill(samples, level);
        return samples;
    }

    @BeforeAll
    static void startTheClientAndTheVoiceChatPlugin() {
        ModList.get().addMod(() -> "animorph", () -> null);
        ClientMorphAPI.register(new ClientMorphAPIHandlerImpl());
        AnimorphClient.init(new MolangQueriesRegistry(), null, new AnimationsManager(), new ModelsManager(),
                new TexturesManager(), null, new PlayersManager(), null);
        // The integration is set up before the plugin, so the plugin's handlers have a manager to
        // report to.
        VoiceChatIntegration.init();
        SimpleVoiceChatProvider plugin = new SimpleVoiceChatProvider();
        plugin.initialize(new VoicechatApi() {});
        // dispatchEvent on this registration reaches the plugin's handlers.
        plugin.registerEvents(voiceEvents);
    }

    @AfterEach
    void leave() {
        // The local player is cleared after each test, because test order is not fixed and the
        // microphone test first needs no local player.
        Minecraft.getInstance().player = null;
    }

    @Test
    void aPlayerSpeaksWhileTheirAudioKeepsComingAndFallsSilentAfter300Ms() throws Exception {
        UUID id = alex.getUUID();
        // The last argument is the whisper flag; here Alex speaks normally.
        voiceEvents.dispatchEvent(new ClientReceiveSoundEvent.EntitySound(id, audio((short) 16384), false));
        assertTrue(VoiceChatManager.isSpeaking(id));
        assertEquals(0.5f, VoiceChatManager.getVoiceVolume(id), 1e-6);
        assertFalse(VoiceChatManager.isWhispering(id));

        // A later frame marked as a whisper turns whispering on for the same player.
        voiceEvents.dispatchEvent(new ClientReceiveSoundEvent.EntitySound(id, audio((short) 8192), true));
        assertTrue(VoiceChatManager.isWhispering(id));

        // Waiting 350 ms goes past the 300 ms silence window.
        Thread.sleep(350);
        // An empty frame after the wait finds the player silent: speaking and whispering are off
        // and the volume is 0.
        voiceEvents.dispatchEvent(new ClientReceiveSoundEvent.EntitySound(id, new short[0], false));
        assertFalse(VoiceChatManager.isSpeaking(id));
        assertEquals(0f, VoiceChatManager.getVoiceVolume(id));
        assertFalse(VoiceChatManager.isWhispering(id));
    }

    @Test
    void theLocalMicrophoneCountsForTheLocalPlayer() {
        // With no local player, microphone audio belongs to no one, so Steve is not speaking.
        voiceEvents.dispatchEvent(new ClientSoundEvent(audio((short) 8192), true));
        assertFalse(VoiceChatManager.isSpeaking(steve.getUUID()));

        Minecraft.getInstance().player = steve;
        // Once Steve is the local player, his microphone's whisper frame counts for him.
        voiceEvents.dispatchEvent(new ClientSoundEvent(audio((short) 8192), true));
        assertTrue(VoiceChatManager.isWhispering(steve.getUUID()));
    }

    @Test
    void theVoiceQueriesDescribeThePlayerBeingAnimated() {
        Minecraft.getInstance().player = steve;
        // The local player is Steve while Alex is the one speaking, at volume 0.75.
        voiceEvents.dispatchEvent(new ClientReceiveSoundEvent.EntitySound(alex.getUUID(), audio((short) 24576), false));

        // The queries are computed for Alex as the animated player, not for the local player.
        AnimorphClient.getMolangQueriesRegistry().applyQueries(new AnimationState<>(animated(alex), 0, 0, 0, false), 40);

        assertEquals(1, MathParser.compileMolang("q.is_speaking").get());
        // Alex's frame was not a whisper, so this query is 0.
        assertEquals(0, MathParser.compileMolang("q.is_whispering").get());
        assertEquals(0.75, MathParser.compileMolang("q.voice_volume").get(), 1e-6);
        // The distance is 5, the gap between local Steve at x 0 and animated Alex at x 5.
        assertEquals(5, MathParser.compileMolang("q.voice_distance").get(), 1e-6);
    }

    /** What the client mixin makes of a player: its animatable. */
    private static IPlayerData animated(AbstractClientPlayer player) {
        // Only animorph$getPlayer returns something here; the other members return null or do
        // nothing.
        return new IPlayerData() {
            public IPlayerModel animorph$getModel() { return null; }
            public AbstractClientPlayer animorph$getPlayer() { return player; }
            public PlayerInfo animorph$getPlayerListEntry() { return null; }
            public IAnimatableInstanceCache animorph$getExtraAnimatable() { return null; }
            public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
            public AnimatableInstanceCache getAnimatableInstanceCache() { return null; }
        };
    }
}
