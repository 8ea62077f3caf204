/*
 * Extends GeckoLib's raw Cube so each cube can carry a TextCubeProperty read from an optional
 * "text_display" JSON entry. The static injection runs when Cube's deserializer is produced and
 * swaps in a wrapper, so every cube parsed afterwards passes through it; the accessors then let
 * later stages read the property back.
 */
package me.calrotia.animorph.client.mixins.geo;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import me.calrotia.animorph.client.interfaces.geo.CubeAccess;
import me.calrotia.animorph.client.models.geo.TextCubeProperty;

import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.loading.json.raw.Cube;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Mixin to add a text cube property to the cube
 */
@Mixin(value = Cube.class, remap = false)
public abstract class CubeMixin implements CubeAccess {
    @Unique
    private TextCubeProperty animorph$textCubeProperty = null;

    @Override
    public void animorph$setTextCubeProperty(TextCubeProperty textCubeProperty) {
        animorph$textCubeProperty = textCubeProperty;
    }

    @Override
    public TextCubeProperty animorph$getTextCubeProperty() {
        return animorph$textCubeProperty;
    }

    /**
     * Wraps the deserializer to extract the "text_display" element from the cube
     *
     * @param cir the callback info
     */
    @SuppressWarnings("InvalidInjectorMethodSignature")
    @Inject(method = "deserializer", at = @At("RETURN"), cancellable = true)
    private static void animorph$wrapDeserializer(final CallbackInfoReturnable<JsonDeserializer<Cube>> cir) {
        JsonDeserializer<Cube> original = cir.getReturnValue();
        // Replacing the return value wraps the original deserializer rather than duplicating it:
        // the original builds the cube first, and only then is the extra entry read. Cubes without
        // "text_display" keep a null property.
        cir.setReturnValue((json, typeOfT, context) -> {
            Cube cube = original.deserialize(json, typeOfT, context);
            if (cube instanceof final CubeAccess access) {
                final JsonObject jsonObject = json.getAsJsonObject();
                if (jsonObject.has("text_display")) {
                    final JsonElement jsonElement = jsonObject.get("text_display");
                    final class_243 size = RenderUtil.arrayToVec(cube.size());
                    final class_243 origin = RenderUtil.arrayToVec(cube.origin());
                    // Size and origin are rescaled by 1/16: size goes through method_18805 with
                    // 0.0625 for each component, and origin components are divided by 16, with
                    // field_1352 taking the negated sum of origin and size. Example: origin 2 and
                    // size 4 there give -(2+4)/16 = -0.375, while an origin of 8 on field_1351
                    // gives 0.5.
                    final TextCubeProperty textCubeProperty = new TextCubeProperty.Builder()
                            .copy(TextCubeProperty.deserializer().deserialize(jsonElement, typeOfT, context))
                            .size(size.method_18805(0.0625, 0.0625, 0.0625))
                            .origin(new class_243(-(origin.field_1352 + size.field_1352) / 16, origin.field_1351 / 16, origin.field_1350 / 16))
                            .build();
                    access.animorph$setTextCubeProperty(textCubeProperty);
                }
            }
            return cube;
        });
    }
}
