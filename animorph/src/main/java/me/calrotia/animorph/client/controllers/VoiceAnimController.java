/*
 * Plays a speaking animation on a morphed player while voice chat reports them speaking. After the
 * shared interrupt and emote checks, it asks VoiceChatManager about the player's UUID and picks
 * the first of whispering, shouting or talking that applies and that the model has. Animation ids
 * are fixed strings, so no animation map is built.
 */
package me.calrotia.animorph.client.controllers;

import me.calrotia.animorph.client.integrations.voice.VoiceChatManager;
import me.calrotia.animorph.client.interfaces.IPlayerData;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

public class VoiceAnimController extends CustomAnimationController {
    /**
     * Voice volume at or above 0.6 counts as shouting.
     */
    private static final float SHOUT_VOLUME_THRESHOLD = 0.6F;
    private static final String TALKING_ID = "voice.talking";
    private static final String SHOUTING_ID = "voice.shouting";
    private static final String WHISPERING_ID = "voice.whispering";

    public VoiceAnimController() {
        this(0);
    }

    public VoiceAnimController(int transitionLength) {
        super("voice", transitionLength);
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            if (interrupt(animationState)) return PlayState.STOP;

            var data = getMorphData(entity);
            if (hasEmoting(data, animationState)) return PlayState.STOP;

            var player = entity.animorph$getPlayer();
            if (player == null) return PlayState.STOP;

            var playerUUID = player.getUUID();
            if (!VoiceChatManager.isSpeaking(playerUUID)) return PlayState.STOP;

            // Whispering is checked first but only wins if the model has it; otherwise the volume
            // and talking checks still run.
            if (VoiceChatManager.isWhispering(playerUUID) && entity.animorph$getModel().existAnimation(WHISPERING_ID)) {
                return playAnimationVariant(animationState, WHISPERING_ID);
            }

            // A shout the model cannot play falls through to talking; at volume 0.7 with no
            // shouting animation, voice.talking plays.
            boolean isShouting = VoiceChatManager.getVoiceVolume(playerUUID) >= SHOUT_VOLUME_THRESHOLD &&
                    entity.animorph$getModel().existAnimation(SHOUTING_ID);
            if (isShouting) return playAnimationVariant(animationState, SHOUTING_ID);

            if (entity.animorph$getModel().existAnimation(TALKING_ID)) {
                return playAnimationVariant(animationState, TALKING_ID);
            }

            // Speaking with none of the three animations in the model leaves this controller
            // stopped.
            return PlayState.STOP;
        };
    }
}
