/*
 * Adds an "or" function to GeckoLib math expressions. It returns 0 only when both arguments are
 * zero, otherwise 1.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.math.function.MathFunction;

public class OrFunction extends MathFunction
{
    private final MathValue first;
    private final MathValue second;

    public OrFunction(MathValue... values)
    {
        super(values);
        this.first = values[0];
        // Needs at least two values, otherwise array indexing throws. Any values after the second
        // are ignored.
        this.second = values[1];
    }

    @Override
    public String getName()
    {
        return "or";
    }

    @Override
    public double compute()
    {
        // && short-circuits, so when first is nonzero the second value is never evaluated. or(0,
        // 2) gives 1.
        return (first.get() == 0 && second.get() == 0) ? 0 : 1;
    }

    @Override
    public int getMinArgs()
    {
        return 2;
    }

    @Override
    public MathValue[] getArgs()
    {
        return new MathValue[]{first, second};
    }
}
