/*
 * Exposes the private nullable field_3901 of class_742 through FakePlayerAccessor, letting callers
 * replace its class_640 entry and read whatever entry it currently holds.
 */
package me.calrotia.animorph.client.mixins;

import me.calrotia.animorph.client.interfaces.FakePlayerAccessor;

import net.minecraft.class_640;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_742.class)
public abstract class AbstractClientFakePlayerMixin implements FakePlayerAccessor {

  @Shadow
  @Nullable
  private class_640 field_3901;

  @Override
  public void animorph$setPlayerListEntry(class_640 playerInfo) {
    this.field_3901 = playerInfo;
  }

  @Override
  public class_640 animorph$getOriginalPlayerListEntry() {
    return this.field_3901;
  }

}
