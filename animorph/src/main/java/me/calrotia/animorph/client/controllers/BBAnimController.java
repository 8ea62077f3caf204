/*
 * Runs a state machine loaded from an AnimatorController definition, keeping the current state and
 * the current animation id between frames. Each frame it tests the current state's transitions and
 * may switch state, then picks the first animation whose condition holds and starts it only if it
 * differs from the current one. Finally it tells the GeckoLib controller, through the
 * IAnimationController accessor, whether the active animation is marked as an override.
 */
package me.calrotia.animorph.client.controllers;

import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.controllers.AnimationCondition;
import me.calrotia.animorph.client.models.controllers.AnimatorController;
import me.calrotia.animorph.client.models.controllers.AnimatorState;
import me.calrotia.animorph.client.models.controllers.TransitionCondition;
import me.calrotia.animorph.client.utils.GeckoUtils;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.loading.math.MathValue;

/**
 * Animation controller driven by Blockbench exported Animation Controller JSON.
 */
public class BBAnimController extends CustomAnimationController {

    private final AnimatorController def;
    private AnimatorState currentState;
    /**
     * Null means no animation has been chosen in the current state yet; it is reset on every state
     * change.
     */
    private String currentAnim;

    public BBAnimController(AnimatorController controller) {
        this(controller, 0);
    }

    public BBAnimController(AnimatorController controller, int transitionTime) {
        super(controller.id(), transitionTime);
        this.def = controller;
        this.currentState = controller.getState(controller.initialState());

        if (this.currentState == null) {
            // Falls back to the first state in iteration order when the initial state id is
            // unknown; an empty state collection makes next() throw.
            this.currentState = controller.states().iterator().next();
        }

        this.currentAnim = null;
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animState -> {
            if(this.interrupt(animState))
                return PlayState.STOP;

            if (this.hasEmoting(this.getMorphData(entity), animState))
                return PlayState.STOP;

            AnimationController<IPlayerData> ctrl = animState.getController();

            // ------------------------ 1. Evalua transiciones ------------------------
            AnimatorState nextState = resolveTransition(this.currentState);
            // Identity comparison works because resolveTransition returns the same instance when
            // no transition fires; at most one transition is taken per frame.
            if (nextState != this.currentState) {
                applyStateChange(ctrl, nextState);
            }

            // ------------------------ 2. Evalua animación candidata ------------------
            String nextAnim = resolveAnimation(this.currentState);
            // A null result leaves the current animation playing unchanged.
            if (nextAnim != null && !nextAnim.equals(this.currentAnim)) {
                applyAnimationChange(ctrl, animState, nextAnim);
            }

            // ------------------------ 3. Gestión de override ------------------------
            if (ctrl instanceof IAnimationController<?>) {
                IAnimationController<IPlayerData> accessor = (IAnimationController<IPlayerData>) ctrl;
                AnimationCondition activeCondition = this.currentAnim != null ? currentState.animations().get(this.currentAnim) : null;
                // Passes null rather than false when the active animation has no override flag or
                // none is active.
                accessor.animorph$setCurrentOverride((activeCondition != null && activeCondition.override()) ? true : null);
            }

            return PlayState.CONTINUE;
        };
    }

    private AnimatorState resolveTransition(AnimatorState state) {
        for (Map.Entry<String, TransitionCondition> entry : state.transitions().entrySet()) {
            TransitionCondition tc = entry.getValue();
            MathValue cond = tc.condition();
            // A missing condition always passes; otherwise only a strictly positive value counts,
            // so 0.5 passes while 0 or -1 do not.
            boolean ok = (cond == null) || (safeCond(cond) > 0);
            if (ok) {
                // A target id missing from the definition skips to the next transition, so map
                // iteration order sets priority.
                AnimatorState target = this.def.getState(entry.getKey());
                if (target != null) return target;
            }
        }
        return state; // sin transición
    }

    private double safeCond(MathValue cond) {
        try {
            // Any Throwable from evaluating the expression is turned into 0, so a failing
            // condition reads as false.
            return cond.get();
        }
        catch (Throwable t) {
            return 0;
        }
    }

    private String resolveAnimation(AnimatorState state) {
        // Busca la primera animación cuya condición sea true (o null)
        for (Map.Entry<String, AnimationCondition> e : state.animations().entrySet()) {
            AnimationCondition ac = e.getValue();
            MathValue c = ac.condition();
            if (c == null || safeCond(c) > 0) {
                // Returns the map key, which applyAnimationChange uses to look up the same
                // AnimationCondition.
                return e.getKey();
            }
        }
        return null;
    }

    private void applyStateChange(AnimationController<IPlayerData> ctrl, AnimatorState newState) {
        // Configura blend time
        int blend = GeckoUtils.convertBlendTime(newState.getBlendTime());
        // Blend time is set on the controller before the new state's animation is chosen, so the
        // next setAnimation blends over this length.
        ctrl.transitionLength(blend);

        this.currentState = newState;
        this.currentAnim = null; // dejará que resolveAnimation gestione la próxima anim
    }

    private void applyAnimationChange(AnimationController<IPlayerData> ctrl, AnimationState<IPlayerData> animState, String animId) {
        AnimationCondition ac = this.currentState.animations().get(animId);
        // An id not in the current state changes nothing, and currentAnim keeps its old value.
        if (ac == null) return;
        RawAnimation raw = ac.animation();
        // Evita reiniciar si es la misma secuencia
        RawAnimation currentRaw = ctrl.getCurrentRawAnimation();
        // currentAnim is still recorded in this case, so the playing sequence is not restarted.
        if (currentRaw != null && currentRaw.equals(raw)) {
            this.currentAnim = animId;
            return;
        }
        // Only reached when the raw animation differs from what the controller already plays.
        animState.setAnimation(raw);
        this.currentAnim = animId;
    }
}
