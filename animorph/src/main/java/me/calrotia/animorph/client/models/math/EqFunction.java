/*
 * Adds "eq", which returns 1 when left and right are exactly equal doubles.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;

public class EqFunction extends CompareFunction
{
    public EqFunction(MathValue... values)
    {
        super(values);
    }

    @Override
    public String getName()
    {
        return "eq";
    }

    @Override
    public double compute()
    {
        // There is no tolerance: eq(0.1+0.2, 0.3) gives 0. NaN never equals anything.
        return left.get() == right.get() ? 1 : 0;
    }
}
