/*
 * After GeckoLib bakes an animation from JSON, reads an optional "loop_start" field and stores it
 * on the baked animation through the IAnimation accessor.
 */
package me.calrotia.animorph.client.mixin.geo;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import me.calrotia.animorph.client.interfaces.geo.IAnimation;

import net.minecraft.util.GsonHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.loading.json.typeadapter.BakedAnimationsAdapter;

@Mixin(value = BakedAnimationsAdapter.class, remap = false)
public abstract class BakedAnimAdapterMixin {
    @Inject(method = "bakeAnimation", at = @At("RETURN"))
    private void bakeAnimationInject(String name, JsonObject animationObj, JsonDeserializationContext context, CallbackInfoReturnable<Animation> cir) {
        Animation animation = cir.getReturnValue();

        // A null baked result is left alone, with no loop start recorded.
        if (animation == null) {
            return;
        }

        IAnimation iAnimation = (IAnimation) animation;

        // "loop_start" is given in seconds and stored in ticks; -1 means not set
        double loopStartTime = animationObj.has("loop_start") ? GsonHelper.getAsDouble(animationObj, "loop_start") * 20 : -1D;

        // For example, "loop_start": 1.5 is stored as 30.0, and an animation without the field
        // gets -1.
        iAnimation.animorph$setLoopStart(loopStartTime);
    }
}
