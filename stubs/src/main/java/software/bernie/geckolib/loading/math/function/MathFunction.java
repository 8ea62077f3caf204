// Stand-in for GeckoLib's software.bernie.geckolib.loading.math.function.MathFunction.
package software.bernie.geckolib.loading.math.function;

import software.bernie.geckolib.loading.math.MathValue;

/**
 * A Molang function call; its arguments are evaluated when {@link #get()} is called.
 */
public abstract class MathFunction implements MathValue {
    public MathFunction(MathValue... values) {
        if (values.length < getMinArgs())
            throw new IllegalArgumentException("Function '" + getName() + "' needs at least " + getMinArgs() + " arguments, got " + values.length);
    }

    public abstract String getName();

    public abstract double compute();

    public abstract int getMinArgs();

    public abstract MathValue[] getArgs();

    @Override
    public double get() {
        return compute();
    }

    @FunctionalInterface
    public interface Factory<T extends MathFunction> {
        T create(MathValue... values);
    }
}
