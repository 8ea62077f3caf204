package me.calrotia.animorph.client.integrations.voice;

import java.util.UUID;

import me.calrotia.animorph.client.interfaces.ICustomMolangQuery;
import me.calrotia.animorph.client.interfaces.IPlayerData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.loading.math.MathParser;
import software.bernie.geckolib.util.RenderUtil;

/**
 * MoLang query exposing voice-chat data on a morphed player's animations.
 *
 * <p>The keys ({@code q.voice_volume}, {@code q.is_speaking}, {@code q.is_whispering},
 * {@code q.voice_distance}) are defined in {@link VoiceChatMolangQueries}. The speaking/volume
 * state comes from {@link VoiceChatManager}, which is the only place that knows which voice
 * provider is loaded.
 */
public class VoiceChatQuery implements ICustomMolangQuery<IPlayerData> {
    @Override
    public void apply(AnimationState<IPlayerData> animationState, double animTime) {
        AbstractClientPlayer player = animationState.getAnimatable().animorph$getPlayer();
        // Without a player there is nothing to query, so the variables are left as they were.
        if (player == null) {
            return;
        }

        UUID playerId = player.getUUID();

        // Distance is measured from the local player and is 0.0 when there is none. It is computed
        // now, not when the expression reads it.
        AbstractClientPlayer viewer = Minecraft.getInstance().player;
        float distance = viewer != null ? viewer.distanceTo(player) : 0.0F;

        // Variables are lazy suppliers, evaluated when the expressions read them.
        MathParser.setVariable(VoiceChatMolangQueries.VOICE_VOLUME, () -> VoiceChatManager.getVoiceVolume(playerId));
        // booleanToFloat gives 1.0 for true and 0.0 for false, matching the documented query
        // values.
        MathParser.setVariable(VoiceChatMolangQueries.IS_SPEAKING, () -> RenderUtil.booleanToFloat(VoiceChatManager.isSpeaking(playerId)));
        MathParser.setVariable(VoiceChatMolangQueries.IS_WHISPERING, () -> RenderUtil.booleanToFloat(VoiceChatManager.isWhispering(playerId)));
        MathParser.setVariable(VoiceChatMolangQueries.VOICE_DISTANCE, () -> distance);
    }
}
