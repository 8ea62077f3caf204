/*
 * Exposes a map from class_8685.class_7920 keys to class_897 instances whose type argument extends
 * class_1657.
 */
package me.calrotia.animorph.client.interfaces;

import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_8685;
import net.minecraft.class_897;

public interface IEntityRendererDispatcher {

    Map<class_8685.class_7920, class_897<? extends class_1657>> animorph$getCustomModelRenderers();
}
