/*
 * Gives access to a PlayerArmRenderer held by the implementing object.
 */
package me.calrotia.animorph.client.interfaces;

import me.calrotia.animorph.client.renderer.PlayerArmRenderer;

public interface HeldItemRendererAccessor {
    PlayerArmRenderer animorph$getPlayerArmRenderer();
}
