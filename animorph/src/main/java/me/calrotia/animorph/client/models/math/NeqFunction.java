/*
 * Adds "neq", which returns 1 when left and right differ as doubles.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;

public class NeqFunction extends CompareFunction
{
    public NeqFunction(MathValue... values)
    {
        super(values);
    }

    @Override
    public String getName()
    {
        return "neq";
    }

    @Override
    public double compute()
    {
        // Any comparison with NaN counts as unequal, so neq(NaN, NaN) gives 1.
        return left.get() != right.get() ? 1 : 0;
    }
}
