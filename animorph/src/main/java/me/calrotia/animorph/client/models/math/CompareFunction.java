/*
 * Abstract base for the two-argument comparison functions. It stores the first two values as left
 * and right. Subclasses supply getName and compute, which returns 1 for true and 0 for false.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.math.function.MathFunction;

public abstract class CompareFunction extends MathFunction
{
    protected final MathValue left;
    protected final MathValue right;

    public CompareFunction(MathValue... values)
    {
        super(values);
        // Fewer than two values throw here. Extra values are ignored.
        this.left = values[0];
        this.right = values[1];
    }

    @Override
    public int getMinArgs()
    {
        return 2;
    }

    @Override
    public MathValue[] getArgs()
    {
        return new MathValue[]{left, right};
    }
}
