/*
 * Adds "lt", which returns 1 only when left is strictly less than right.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;

public class LtFunction extends CompareFunction
{
    public LtFunction(MathValue... values)
    {
        super(values);
    }

    @Override
    public String getName()
    {
        return "lt";
    }

    @Override
    public double compute()
    {
        // lt(1, 2) gives 1. lt(2, 2) gives 0.
        return left.get() < right.get() ? 1 : 0;
    }
}
