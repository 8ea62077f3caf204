/*
 * Adds "gte", which returns 1 when left is greater than or equal to right.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;

public class GteFunction extends CompareFunction
{
    public GteFunction(MathValue... values)
    {
        super(values);
    }

    @Override
    public String getName()
    {
        return "gte";
    }

    @Override
    public double compute()
    {
        // gte(2, 2) gives 1. gte(1, 2) gives 0.
        return left.get() >= right.get() ? 1 : 0;
    }
}
