/*
 * Adds a one-argument "not" function to GeckoLib math expressions. It turns zero into 1 and any
 * nonzero value into 0.
 */
package me.calrotia.animorph.client.models.math;

import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.math.function.MathFunction;

public class NotFunction extends MathFunction
{
    private final MathValue value;

    public NotFunction(MathValue... values)
    {
        super(values);
        // Only the first value is kept. An empty argument list throws here.
        this.value = values[0];
    }

    @Override
    public String getName()
    {
        return "not";
    }

    @Override
    public double compute()
    {
        // not(0) gives 1, while not(-0.5) and not(2) both give 0.
        return value.get() == 0 ? 1 : 0;
    }

    @Override
    public int getMinArgs()
    {
        return 1;
    }

    @Override
    public MathValue[] getArgs()
    {
        return new MathValue[]{value};
    }
}
