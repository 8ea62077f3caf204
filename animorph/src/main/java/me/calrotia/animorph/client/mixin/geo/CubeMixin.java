/*
 * Extends GeckoLib's raw JSON Cube with an optional text-display property and fills it while the
 * cube is read from JSON. The deserializer returned by Cube.deserializer() is replaced by a
 * wrapper that runs the original first. If the cube's JSON object has a text_display key, the
 * wrapper parses that element and stores it with a size and origin derived from the cube's own
 * geometry. BakedModelFactoryBuiltinMixin later reads the property back through CubeAccess.
 */
package me.calrotia.animorph.client.mixin.geo;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import me.calrotia.animorph.client.interfaces.geo.CubeAccess;
import me.calrotia.animorph.client.models.geo.TextCubeProperty;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.loading.json.raw.Cube;
import software.bernie.geckolib.util.RenderUtil;

@Mixin(value = Cube.class, remap = false)
public abstract class CubeMixin implements CubeAccess {

    /**
     * Null when the cube's JSON had no text_display entry.
     */
    @Unique
    private TextCubeProperty animorph$textCubeProperty = null;

    @Override
    public void animorph$setTextCubeProperty(TextCubeProperty textCubeProperty) {
        this.animorph$textCubeProperty = textCubeProperty;
    }

    @Override
    public TextCubeProperty animorph$getTextCubeProperty() {
        return this.animorph$textCubeProperty;
    }

    /**
     * cancellable lets this injector swap the return value. The original deserializer is captured
     * and wrapped, so GeckoLib's own parsing still produces the Cube.
     */
    @Inject(method = "deserializer", at = @At("RETURN"), cancellable = true)
    private static void animorph$wrapDeserializer(CallbackInfoReturnable<JsonDeserializer<Cube>> cir) {
        JsonDeserializer<Cube> original = cir.getReturnValue();

        cir.setReturnValue((json, type, context) -> {
            Cube cube = original.deserialize(json, type, context);

            if (cube instanceof CubeAccess cubeAccess) {

                JsonObject jsonObj = json.getAsJsonObject();

                if (jsonObj.has("text_display")) {
                    JsonElement textDisplayElement = jsonObj.get("text_display");

                    Vec3 size = RenderUtil.arrayToVec(cube.size());
                    Vec3 origin = RenderUtil.arrayToVec(cube.origin());

                    // The parsed text_display values are copied in first, then size and origin are
                    // set. Both are scaled by 1/16, and the x origin is negated and shifted by the
                    // width. For example, size [4, 2, 2] with origin [1, 0, 3] gives size (0.25,
                    // 0.125, 0.125) and origin (-(1+4)/16 = -0.3125, 0, 0.1875).
                    TextCubeProperty cubeProperty = new TextCubeProperty.Builder()
                            .copy(TextCubeProperty.deserializer().deserialize(textDisplayElement, type, context))
                            .size(size.multiply(0.0625, 0.0625, 0.0625))
                            .origin(new Vec3(-(origin.x + size.x) / 16, origin.y / 16, origin.z / 16))
                            .build();
                    cubeAccess.animorph$setTextCubeProperty(cubeProperty);
                }
            }

            return cube;
        });
    }
}
