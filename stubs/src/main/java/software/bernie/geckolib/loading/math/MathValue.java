// Stand-in for GeckoLib's software.bernie.geckolib.loading.math.MathValue.
package software.bernie.geckolib.loading.math;

public interface MathValue {
    double get();
}
