// Stand-in for GeckoLib's software.bernie.geckolib.animation.AnimatableManager.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.state.BoneSnapshot;

/**
 * Per-instance animation state: the controllers by name (in registration order), the bone
 * snapshots and the first-tick flag.
 */
public class AnimatableManager<T extends GeoAnimatable> {
    /**
     * Holds none of GeckoLib's extra data tickets, update times or triggered-animation methods.
     */
    private final Map<String, BoneSnapshot> boneSnapshotCollection = new LinkedHashMap<>();
    private final Map<String, AnimationController<T>> animationControllers;
    private boolean isFirstTick = true;

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        this.animationControllers = new LinkedHashMap<>();
        for (AnimationController<?> controller : registrar.controllers())
            this.animationControllers.put(controller.getName(), (AnimationController<T>) controller);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addController(AnimationController controller) {
        this.animationControllers.put(controller.getName(), controller);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return this.animationControllers;
    }

    public Map<String, BoneSnapshot> getBoneSnapshotCollection() {
        return this.boneSnapshotCollection;
    }

    public void clearSnapshotCache() {
        this.boneSnapshotCollection.clear();
    }

    public boolean isFirstTick() {
        return this.isFirstTick;
    }

    protected void finishFirstTick() {
        this.isFirstTick = false;
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?> controller) {
            this.controllers.add(controller);
            return this;
        }
    }
}
