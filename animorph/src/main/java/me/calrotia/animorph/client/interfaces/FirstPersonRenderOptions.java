/*
 * Holds three independent boolean toggles for legs, body and feet, each with its own setter and
 * getter.
 */
package me.calrotia.animorph.client.interfaces;

public interface FirstPersonRenderOptions {
    void animorph$setRenderLegs(boolean renderLegs);
    void animorph$setRenderBody(boolean renderBody);
    void animorph$setRenderFeet(boolean renderFeet);

    boolean animorph$isRenderLegs();
    boolean animorph$isRenderBody();
    boolean animorph$isRenderFeet();
}
