/*
 * Lets callers ask a model whether it has an animation of a given name.
 */
package me.calrotia.animorph.client.interfaces;

public interface IPlayerModel {

    boolean existAnimation(String animationName);
}
