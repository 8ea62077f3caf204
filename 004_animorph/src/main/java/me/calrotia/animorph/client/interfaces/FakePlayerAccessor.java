/*
 * Declares a setter that takes a class_640 value and a getter named for the original one.
 */
package me.calrotia.animorph.client.interfaces;

import net.minecraft.class_640;

public interface FakePlayerAccessor {
    void animorph$setPlayerListEntry(class_640 playerListEntry);

    class_640 animorph$getOriginalPlayerListEntry();
}
