// Stand-in for GeckoLib's software.bernie.geckolib.loading.math.MolangQueries.
package software.bernie.geckolib.loading.math;

import java.util.function.ToDoubleFunction;

/**
 * Actor-bound Molang variables: each one is evaluated against the actor currently being animated
 * (set by GeoModel while it handles animations, cleared by {@link #clearActor()}).
 */
public final class MolangQueries {
    private static Actor<?> currentActor = null;

    private MolangQueries() {}

    public static void setActorVariable(String name, ToDoubleFunction<Actor<?>> value) {
        MathParser.setVariable(name, () -> currentActor == null ? 0 : value.applyAsDouble(currentActor));
    }

    public static void updateActor(Actor<?> actor) {
        currentActor = actor;
    }

    public static void clearActor() {
        currentActor = null;
    }

    public record Actor<T>(T animatable) {}
}
