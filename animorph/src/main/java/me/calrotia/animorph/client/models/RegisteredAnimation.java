/*
 * Bundles baked GeckoLib animations with one AnimatorController, which holds named states and an
 * initial state.
 */
package me.calrotia.animorph.client.models;

import me.calrotia.animorph.client.models.controllers.AnimatorController;

import software.bernie.geckolib.loading.object.BakedAnimations;

public record RegisteredAnimation(BakedAnimations bakedAnimations, AnimatorController animatorController) {
}
