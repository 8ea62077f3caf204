// Stand-in for GeckoLib's software.bernie.geckolib.loading.math.value.Variable.
package software.bernie.geckolib.loading.math.value;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.DoubleSupplier;

import software.bernie.geckolib.loading.math.MathValue;

/**
 * A named value whose supplier can be swapped after expressions referencing it were compiled.
 */
public record Variable(String name, AtomicReference<DoubleSupplier> value) implements MathValue {
    public Variable(String name, double value) {
        this(name, () -> value);
    }

    public Variable(String name, DoubleSupplier value) {
        this(name, new AtomicReference<>(value));
    }

    public void set(DoubleSupplier value) {
        this.value.set(value);
    }

    @Override
    public double get() {
        return this.value.get().getAsDouble();
    }
}
