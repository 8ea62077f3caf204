// Stand-in for GeckoLib's software.bernie.geckolib.loading.math.value.Constant.
package software.bernie.geckolib.loading.math.value;

import software.bernie.geckolib.loading.math.MathValue;

public record Constant(double value) implements MathValue {
    @Override
    public double get() {
        return this.value;
    }
}
