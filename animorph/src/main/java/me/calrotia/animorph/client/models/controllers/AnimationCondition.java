/*
 * Record pairing an animation with the math condition that gates it and a flag for overriding,
 * which defaults to false.
 */
package me.calrotia.animorph.client.models.controllers;

import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.loading.math.MathValue;

public record AnimationCondition(RawAnimation animation, MathValue condition, boolean override) {
    public AnimationCondition(RawAnimation animation, MathValue condition) {
        this(animation, condition, false);
    }
}
