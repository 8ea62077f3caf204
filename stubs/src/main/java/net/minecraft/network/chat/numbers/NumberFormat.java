// Stand-in for Minecraft's net.minecraft.network.chat.numbers.NumberFormat.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

/**
 * Lacks Minecraft's type() method.
 */
public interface NumberFormat {

    MutableComponent format(int value);
}
