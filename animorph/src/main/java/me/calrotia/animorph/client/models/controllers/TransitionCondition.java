/*
 * Pairs an animation id with a MathValue condition, as held in AnimatorState transitions.
 */
package me.calrotia.animorph.client.models.controllers;

import software.bernie.geckolib.loading.math.MathValue;

public record TransitionCondition(String animationId, MathValue condition) {
}
