/*
 * Runs a data-defined animator state machine as a GeckoLib controller. Each tick the handler takes
 * at most one transition out of the current state. It then picks the first animation of that state
 * whose condition holds and applies it only if it differs from the one already chosen.
 * currentState and currentAnim persist across ticks, and a state change clears currentAnim so the
 * new state's animation is chosen afresh.
 */
package me.calrotia.animorph.client.controllers;

import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.controllers.AnimationCondition;
import me.calrotia.animorph.client.models.controllers.AnimatorController;
import me.calrotia.animorph.client.models.controllers.AnimatorState;
import me.calrotia.animorph.client.models.controllers.TransitionCondition;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.GeckoUtils;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.loading.math.MathValue;

public class BBAnimController extends CustomAnimationController {

    private final AnimatorController def;
    private AnimatorState currentState;
    private String currentAnim;

    public BBAnimController(AnimatorController def) {
        this(def, 0);
    }

    public BBAnimController(AnimatorController def, int transitionTicks) {
        super(def.id(), transitionTicks);
        this.def = def;
        // Falls back to the first state in iteration order when the initial id is unknown. With no
        // states at all, next() throws NoSuchElementException.
        this.currentState = def.getState(def.initialState());
        if (this.currentState == null) this.currentState = def.states().iterator().next();
        this.currentAnim = null;
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData playerData) {
        return state -> {
            if (interrupt(state)) return PlayState.STOP;
            CustomMorphData morph = getMorphData(playerData);

            if (hasEmoting(morph, state)) return PlayState.STOP;

            AnimationController<IPlayerData> controller = state.getController();

            // Only one hop is taken per tick, so a chain from A to B to C takes two ticks.
            AnimatorState next = resolveTransition(currentState);

            if (next != currentState) applyStateChange(controller, next);

            String targetAnim = resolveAnimation(currentState);

            if (targetAnim != null && !targetAnim.equals(currentAnim)) applyAnimationChange(controller, state, targetAnim);

            // The handler continues even when no animation condition matched this tick.
            return PlayState.CONTINUE;
        };
    }

    /**
     * Returns the target of the first transition, in the map's iteration order, whose condition is
     * absent or above zero and whose key names a known state. Otherwise it stays in st.
     */
    private AnimatorState resolveTransition(AnimatorState st) {
        for (Map.Entry<String, TransitionCondition> en : st.transitions().entrySet()) {
            TransitionCondition tc = en.getValue();
            MathValue cond = tc.condition();
            boolean ok = cond == null || safeCond(cond) > 0.0;

            if (!ok) continue;

            AnimatorState target = def.getState(en.getKey());

            if (target != null) return target;
        }
        return st;
    }

    /**
     * Any Throwable raised while evaluating counts as 0.0, which both callers treat as a false
     * condition.
     */
    private double safeCond(MathValue mv) {
        try {
            return mv.get();
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /**
     * A null condition means unconditional, so such an entry matches as soon as it is reached.
     */
    private String resolveAnimation(AnimatorState st) {
        for (Map.Entry<String, AnimationCondition> e : st.animations().entrySet()) {
            AnimationCondition ac = e.getValue();
            MathValue c = ac.condition();
            if (c == null || safeCond(c) > 0.0) return e.getKey();
        }
        return null;
    }

    /**
     * The state's blend time is converted to ticks by GeckoUtils and set as the controller's
     * transition length before the switch.
     */
    private void applyStateChange(AnimationController<IPlayerData> ctrl, AnimatorState newState) {
        int ticksLen = GeckoUtils.convertBlendTime(newState.getBlendTime());
        ctrl.transitionLength(ticksLen);
        this.currentState = newState;
        this.currentAnim = null;
    }

    private void applyAnimationChange(AnimationController<IPlayerData> ctrl, AnimationState<IPlayerData> state, String animId) {
        AnimationCondition ac = currentState.animations().get(animId);
        if (ac == null) return;

        RawAnimation raw = ac.animation();
        RawAnimation currentRaw = ctrl.getCurrentRawAnimation();
        // When the same RawAnimation is already current, currentAnim stays unchanged, so this
        // comparison repeats on later ticks.
        if (currentRaw != null && currentRaw.equals(raw)) return;

        state.setAnimation(raw);
        this.currentAnim = animId;
    }

}
