/*
 * After GeckoLib bakes an animation from JSON, attaches a loop start time to the returned
 * Animation through the IAnimation interface so that later code can read it.
 */
package me.calrotia.animorph.client.mixins.geo;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import me.calrotia.animorph.client.interfaces.geo.IAnimation;

import net.minecraft.class_3518;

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

        // A null result is left alone.
        if (animation == null) {
            return;
        }

        IAnimation iAnimation = (IAnimation) animation;

        // Set the loop start time
        // Only set the time if loop_start exists in the animation json
        double loopStartTime = animationObj.has("loop_start") ? class_3518.method_34927(animationObj, "loop_start") * 20.0 : -1;
        // The value read for loop_start times 20, or -1 when the key is absent; e.g. a read value
        // of 1.5 gives 30.0.
        iAnimation.animorph$setLoopStart(loopStartTime);
    }
}
