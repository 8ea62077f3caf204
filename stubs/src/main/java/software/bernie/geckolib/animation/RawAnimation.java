// Stand-in for GeckoLib's software.bernie.geckolib.animation.RawAnimation.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * The animations a controller is asked to play, in order. Equal when the stages are equal.
 */
public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /**
     * Only thenPlay and then exist in this stub; GeckoLib also offers thenLoop, thenWait and
     * thenPlayAndHold.
     */
    public RawAnimation thenPlay(String animationName) {
        return then(animationName, Animation.LoopType.DEFAULT);
    }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        this.animationList.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return this.animationList;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof RawAnimation other && this.animationList.equals(other.animationList);
    }

    @Override
    public int hashCode() {
        return this.animationList.hashCode();
    }

    public record Stage(String animationName, Animation.LoopType loopType) {}
}
