/*
 * Adds "gt", which returns 1 only when left is strictly greater than right.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;

public class GtFunction extends CompareFunction
{
    public GtFunction(MathValue... values)
    {
        super(values);
    }

    @Override
    public String getName()
    {
        return "gt";
    }

    @Override
    public double compute()
    {
        // gt(3, 2) gives 1. gt(2, 2) gives 0.
        return left.get() > right.get() ? 1 : 0;
    }
}
