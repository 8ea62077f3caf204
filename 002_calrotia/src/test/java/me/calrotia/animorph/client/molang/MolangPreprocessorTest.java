package me.calrotia.animorph.client.molang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.loading.math.MathParser;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.math.value.Variable;

class MolangPreprocessorTest {
    private static final AtomicReference<Double> flying = new AtomicReference<>(0d);
    private static final AtomicReference<Double> x = new AtomicReference<>(0d);
    private static final AtomicReference<Double> speed = new AtomicReference<>(0d);

    @BeforeAll
    static void registerQueries() {
        new MolangQueriesRegistry().register();
        MathParser.registerVariable(new Variable("query.test_flying", 0));
        MathParser.registerVariable(new Variable("variable.test_x", 0));
        MathParser.registerVariable(new Variable("query.test_speed", 0));
        MathParser.setVariable("query.test_flying", flying::get);
        MathParser.setVariable("variable.test_x", x::get);
        MathParser.setVariable("query.test_speed", speed::get);
    }

    private static double eval(MathValue condition, double isFlying, double xValue, double groundSpeed) {
        flying.set(isFlying);
        x.set(xValue);
        speed.set(groundSpeed);
        return condition.get();
    }

    @Test
    void comparisonAndLogicOperatorsBecomeTheRegisteredFunctions() {
        MathValue condition = MolangPreprocessor.preprocess("q.test_flying == 1 && !v.test_x");
        assertEquals(1, eval(condition, 1, 0, 0));
        assertEquals(0, eval(condition, 1, 1, 0));
        assertEquals(0, eval(condition, 0, 0, 0));

        // && binds tighter than ||, comparisons tighter than &&, arithmetic tighter than comparisons.
        MathValue precedence = MolangPreprocessor.preprocess("q.test_speed * 2 > 1 || q.test_flying != 0 && (v.test_x <= 0.5 || v.test_x >= 2)");
        assertEquals(1, eval(precedence, 0, 0, 0.6));
        assertEquals(0, eval(precedence, 0, 0, 0.4));
        assertEquals(1, eval(precedence, 1, 3, 0));
        assertEquals(0, eval(precedence, 1, 1, 0));
        assertEquals(1, eval(MolangPreprocessor.preprocess("!(q.test_speed < 1)"), 0, 0, 1));
    }

    @Test
    void blankAndUnreadableConditions() {
        assertNull(MolangPreprocessor.preprocess("  "));
        assertThrows(IllegalArgumentException.class, () -> MolangPreprocessor.preprocess("(q.test_flying == 1"));
        assertThrows(IllegalArgumentException.class, () -> MolangPreprocessor.preprocess("q.test_flying == "));
    }
}
