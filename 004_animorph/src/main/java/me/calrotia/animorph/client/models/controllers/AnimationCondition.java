/*
 * Holds a raw animation with its MathValue condition, used as an AnimatorState animation entry.
 */
package me.calrotia.animorph.client.models.controllers;

import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.loading.math.MathValue;

public record AnimationCondition(RawAnimation animation, MathValue condition) {
}
