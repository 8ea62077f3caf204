package me.calrotia.animorph.client.api;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.PlayerMorphModel;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;

/**
 * Base of every Animorph animation controller, built in and registered through the API. One
 * instance serves every player that uses it: each player gets its own GeckoLib controller from
 * {@link #createAnimationController}, so per-player state belongs in the handler, not here.
 */
public abstract class AnimorphController {
    protected final String controllerName;
    /**
     * Default transition length in ticks.
     */
    protected final int transitionTime;

    public AnimorphController(String controllerName, int transitionTime) {
        this.controllerName = controllerName;
        this.transitionTime = transitionTime;
    }

    /**
     * The handler that picks what the controller plays each frame. Every controller overrides it;
     * this one plays nothing, so that CustomAnimationController, the base of the built-in
     * controllers, need not be abstract.
     */
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> PlayState.STOP;
    }

    /**
     * A plain GeckoLib controller, so Animorph's controller mixin extends it, named controllerName
     * and starting with transitionTime.
     */
    public AnimationController<IPlayerData> createAnimationController(IPlayerData entity) {
        return new AnimationController<>(entity, this.controllerName, this.transitionTime, this.createAnimationStateHandler(entity));
    }

    /**
     * True while the player's morph data has its animations stopped (IPlayerMorph.disableAnimations,
     * as while a model update is applied). Every handler checks it first and stops.
     */
    protected boolean interrupt(AnimationState<IPlayerData> animationState) {
        return ((PlayerMorphModel) animationState.getAnimatable().animorph$getModel()).getData().isStopAnimations();
    }

    /**
     * The animation to play for {@code baseAnimationName}: the base animation or one of its
     * numbered variants, as the controller's variant state picks it.
     */
    protected CustomRawAnimation resolveVariant(AnimationState<IPlayerData> animationState, String baseAnimationName) {
        return ((IAnimationController<?>) animationState.getController()).animorph$resolveVariant(baseAnimationName);
    }
}
