package me.calrotia.animorph.client.models;

import software.bernie.geckolib.animation.RawAnimation;

/**
 * A named animation and the RawAnimation that plays it, built once. It plays with the loop mode
 * the animation file gives it (loop, play once or hold on last frame), like the animations of
 * animator-controller states.
 */
public class CustomRawAnimation {
    private final String animationName;
    private final RawAnimation rawAnimation;

    public CustomRawAnimation(String animationName) {
        this.animationName = animationName;
        this.rawAnimation = RawAnimation.begin().thenPlay(animationName);
    }

    public String getAnimationName() {
        return animationName;
    }

    public RawAnimation getRawAnimation() {
        return rawAnimation;
    }
}
