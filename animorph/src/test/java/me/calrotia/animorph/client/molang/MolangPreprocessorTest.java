/*
 * Compiles Molang condition strings with MolangPreprocessor and evaluates the resulting MathValues
 * against three test variables. The variables are declared once with MathParser and bound to
 * suppliers that read static AtomicReference holders, so eval only has to set the holders before
 * calling get(). The tests cover operator translation and precedence, conditions compiled from
 * animator controller JSON through AnimationsManager, and blank or malformed input.
 */
package me.calrotia.animorph.client.molang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import me.calrotia.animorph.client.managers.AnimationsManager;
import me.calrotia.animorph.client.models.controllers.AnimatorController;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.loading.math.MathParser;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.math.value.Variable;

class MolangPreprocessorTest {
    /**
     * Static because the suppliers bound in registerQueries capture these holders once for the
     * whole class.
     */
    private static final AtomicReference<Double> flying = new AtomicReference<>(0d);
    private static final AtomicReference<Double> x = new AtomicReference<>(0d);
    private static final AtomicReference<Double> speed = new AtomicReference<>(0d);

    @BeforeAll
    static void registerQueries() {
        // Each test name is declared with a default of 0 before its supplier is set.
        new MolangQueriesRegistry().register();
        MathParser.registerVariable(new Variable("query.test_flying", 0));
        MathParser.registerVariable(new Variable("variable.test_x", 0));
        MathParser.registerVariable(new Variable("query.test_speed", 0));
        MathParser.setVariable("query.test_flying", flying::get);
        MathParser.setVariable("variable.test_x", x::get);
        MathParser.setVariable("query.test_speed", speed::get);
    }

    /**
     * A condition gives 1 for true and 0 for false.
     */
    private static double eval(MathValue condition, double isFlying, double xValue, double groundSpeed) {
        flying.set(isFlying);
        x.set(xValue);
        speed.set(groundSpeed);
        return condition.get();
    }

    @Test
    void comparisonAndLogicOperatorsBecomeTheRegisteredFunctions() {
        // The short prefixes q. and v. resolve to the query. and variable. names declared above.
        // Trace: flying 1 and x 0 give 1 && !0 = 1; x 1 makes !x 0; flying 0 fails the equality.
        MathValue condition = MolangPreprocessor.preprocess("q.test_flying == 1 && !v.test_x");
        assertEquals(1, eval(condition, 1, 0, 0));
        assertEquals(0, eval(condition, 1, 1, 0));
        assertEquals(0, eval(condition, 0, 0, 0));

        // && binds tighter than ||, comparisons tighter than &&, arithmetic tighter than comparisons.
        MathValue precedence = MolangPreprocessor.preprocess("q.test_speed * 2 > 1 || q.test_flying != 0 && (v.test_x <= 0.5 || v.test_x >= 2)");
        // Speed 0.6 gives 1.2 > 1, true by the first arm; at 0.4 it is 0.8, and flying 0 fails the
        // second arm. With flying 1, x 3 passes x >= 2, while x 1 passes neither comparison, which
        // shows the brackets group the inner ||.
        assertEquals(1, eval(precedence, 0, 0, 0.6));
        assertEquals(0, eval(precedence, 0, 0, 0.4));
        assertEquals(1, eval(precedence, 1, 3, 0));
        assertEquals(0, eval(precedence, 1, 1, 0));
        // 1 < 1 is 0, negated to 1.
        assertEquals(1, eval(MolangPreprocessor.preprocess("!(q.test_speed < 1)"), 0, 0, 1));
    }

    @Test
    void anAnimatorControllerFileCompilesItsConditions() {
        AnimationsManager animations = new AnimationsManager();
        // The controller is stored under the key "fox" and fetched by that key plus its own name.
        animations.registerController("fox", """
                {"format_version": "1.10.0", "animation_controllers": {"controller.animation.fox.move": {
                  "initial_state": "default",
                  "states": {
                    "default": {"animations": ["idle"], "transitions": [{"moving": "q.test_speed > 0.5 && !v.test_x"}]},
                    "moving": {"animations": [{"walk": {"condition": "q.test_speed > 0.5", "override": true}}],
                               "transitions": [{"default": "q.test_speed <= 0.5"}], "blend_transition": 0.2}
                  }}}}""");

        AnimatorController controller = animations.getAnimatorController("fox", "controller.animation.fox.move");
        assertEquals("default", controller.initialState());
        MathValue toMoving = controller.getState("default").transitions().get("moving").condition();
        // Speed 0.8 passes > 0.5; x 1 then fails !v.test_x.
        assertEquals(1, eval(toMoving, 0, 0, 0.8));
        assertEquals(0, eval(toMoving, 0, 1, 0.8));
        // An animation listed as a bare name gets a condition that evaluates to 1.
        assertEquals(1, eval(controller.getState("default").animations().get("idle").condition(), 0, 0, 0));
        assertTrue(controller.getState("moving").animations().get("walk").override());
        // blend_transition is exposed through getBlendTime as a float.
        assertEquals(0.2f, controller.getState("moving").getBlendTime());
    }

    @Test
    void blankAndUnreadableConditions() {
        // Whitespace-only input gives null instead of throwing, while an unclosed bracket or a
        // trailing operator throws IllegalArgumentException.
        assertNull(MolangPreprocessor.preprocess("  "));
        assertThrows(IllegalArgumentException.class, () -> MolangPreprocessor.preprocess("(q.test_flying == 1"));
        assertThrows(IllegalArgumentException.class, () -> MolangPreprocessor.preprocess("q.test_flying == "));
    }
}
