/*
 * Adds "lte", which returns 1 when left is less than or equal to right.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;

public class LteFunction extends CompareFunction
{
    public LteFunction(MathValue... values)
    {
        super(values);
    }

    @Override
    public String getName()
    {
        return "lte";
    }

    @Override
    public double compute()
    {
        // lte(2, 2) gives 1. lte(3, 2) gives 0.
        return left.get() <= right.get() ? 1 : 0;
    }
}
